/*
 * Builds Atlas entity searches and collects every matching entity header across result pages. The
 * two deprecation-based searches join an optional qualifiedName-prefix filter, an optional tenant
 * filter and a nested deprecatedTime group with AND. They then hand that to
 * searchAllEntitiesWithCustomFilters, which repeats the discovery query at growing offsets until a
 * page comes back short or missing. searchEntityByQualifiedNamePrefix instead issues one query
 * with the prefix filter alone.
 */
package io.confluent.catalog.storage;

import static org.apache.atlas.model.discovery.SearchParameters.FilterCriteria.Condition.AND;
import static org.apache.atlas.model.discovery.SearchParameters.FilterCriteria.Condition.OR;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.atlas.AtlasConfiguration;
import org.apache.atlas.discovery.AtlasDiscoveryService;
import org.apache.atlas.exception.AtlasBaseException;
import org.apache.atlas.model.discovery.AtlasSearchResult;
import org.apache.atlas.model.discovery.SearchParameters;
import org.apache.atlas.model.discovery.SearchParameters.FilterCriteria;
import org.apache.atlas.model.instance.AtlasEntityHeader;
import org.springframework.stereotype.Service;

@Singleton
@Service
public class EntitySearchService {
    private final AtlasDiscoveryService discoveryService;

    @Inject
    public EntitySearchService(final AtlasDiscoveryService discoveryService) {
        this.discoveryService = discoveryService;
    }

    public List<AtlasEntityHeader> searchAllNonDeprecatedEntities(String typeName, String qualifiedNamePrefix, String tenant, Set<String> attrs)
            throws AtlasBaseException {
        // Adding criteria to check if qualifiedName starts with the prefix
        List<FilterCriteria> criteria = new ArrayList<>();
        // A null or empty prefix or tenant adds no criterion. With both missing, only the
        // deprecation group remains, and every non-deleted entity of the type is considered.
        if (qualifiedNamePrefix != null && !qualifiedNamePrefix.isEmpty()) {
            criteria.add(qualifiedNamePrefixFilter(qualifiedNamePrefix));
        }
        if (tenant != null && !tenant.isEmpty()) {
            criteria.add(tenantFilter(tenant));
        }
        // Adding filter: get the entity either deprecates_time == 0 or deprectaed_time == null
        // 1. deprecated_time == 0
        // 2. deprecated_time is null
        List<FilterCriteria> deprecatedTimeCriteria = new ArrayList<>();
        deprecatedTimeCriteria.add(deprecatedTimeZeroFilter(true));
        deprecatedTimeCriteria.add(deprecatedTimeNullFilter(true));
        FilterCriteria deprecatedTimeFilters = new FilterCriteria();
        // The OR keeps entities whose deprecatedTime is 0 or unset. For example, 0 and null both
        // pass, while a nonzero value such as 5 fails.
        deprecatedTimeFilters.setCondition(OR);
        deprecatedTimeFilters.setCriterion(deprecatedTimeCriteria);
        // 3. nested and filter criteria
        criteria.add(deprecatedTimeFilters);
        FilterCriteria filters = new FilterCriteria();
        filters.setCondition(AND);
        filters.setCriterion(criteria);
        return  searchAllEntitiesWithCustomFilters(typeName, attrs, filters);
    }

    public List<AtlasEntityHeader> searchAllDeprecatedEntities(String typeName, String qualifiedNamePrefix, String tenant, Set<String> attrs)
            throws AtlasBaseException {
        // Adding criteria to check if qualifiedName starts with the prefix
        List<FilterCriteria> criteria = new ArrayList<>();
        if (qualifiedNamePrefix != null && !qualifiedNamePrefix.isEmpty()) {
            criteria.add(qualifiedNamePrefixFilter(qualifiedNamePrefix));
        }
        if (tenant != null && !tenant.isEmpty()) {
            criteria.add(tenantFilter(tenant));
        }
        // Adding filter: get the entity whose deprecated_time is neither 0 nor null
        // 1. deprecated_time != 0
        // 2. deprecated_time is not null
        List<FilterCriteria> deprecatedTimeCriteria = new ArrayList<>();
        deprecatedTimeCriteria.add(deprecatedTimeZeroFilter(false));
        deprecatedTimeCriteria.add(deprecatedTimeNullFilter(false));
        FilterCriteria deprecatedTimeFilters = new FilterCriteria();
        // By De Morgan this AND negates the OR group of the non-deprecated search, so only a
        // present, nonzero deprecatedTime passes.
        deprecatedTimeFilters.setCondition(AND);
        deprecatedTimeFilters.setCriterion(deprecatedTimeCriteria);
        // 3. nested and filter criteria
        criteria.add(deprecatedTimeFilters);
        FilterCriteria filters = new FilterCriteria();
        filters.setCondition(AND);
        filters.setCriterion(criteria);
        return searchAllEntitiesWithCustomFilters(typeName, attrs, filters);
    }

    public List<AtlasEntityHeader> searchAllEntitiesWithCustomFilters(String typeName, Set<String> attrs, SearchParameters.FilterCriteria filters)
            throws AtlasBaseException {
        SearchParameters searchParams = new SearchParameters();
        searchParams.setTypeName(typeName);
        searchParams.setAttributes(attrs);
        // Deleted entities are left out whatever filters the caller passes.
        searchParams.setExcludeDeletedEntities(true);

        // Set the prepared criteria with filters
        searchParams.setEntityFilters(filters);

        int offset = 0;
        // The page size is Atlas's configured search maximum, so each call asks for as many
        // entities as one query allows.
        int limit = AtlasConfiguration.SEARCH_MAX_LIMIT.getInt();
        boolean hasMoreResults = true;
        List<AtlasEntityHeader> result = new ArrayList<>();
        AtlasSearchResult searchResult;
        // With a limit of 100 and 250 matches, the pages hold 100, 100 and 50, and the short third
        // page ends the loop. With exactly 200 matches a third call is still made, and its empty
        // or missing page ends the loop. A null result or entity list breaks out at once, keeping
        // what was already gathered.
        while (hasMoreResults) {
            searchParams.setOffset(offset);
            searchParams.setLimit(limit);

            searchResult = this.discoveryService.searchWithParameters(searchParams);

            if (searchResult != null && searchResult.getEntities() != null) {
                result.addAll(searchResult.getEntities());
            } else {
                break;
            }

            // Check if there are more results to fetch
            hasMoreResults = (searchResult.getEntities().size() == limit);
            // The offset advances by the full limit, which matches the size of the page just read
            // whenever another round follows.
            offset += limit;
        }
        return result;
    }

    public List<AtlasEntityHeader> searchEntityByQualifiedNamePrefix(String typeName, String qualifiedNamePrefix, Set<String> attrs) throws AtlasBaseException {
        SearchParameters searchParams = new SearchParameters();
        searchParams.setAttributes(attrs);
        searchParams.setTypeName(typeName);
        // This is a single query with neither offset nor limit set, so its size is left to the
        // discovery service. Tenant and deprecation are not filtered here.
        searchParams.setEntityFilters(qualifiedNamePrefixFilter(qualifiedNamePrefix));
        searchParams.setExcludeDeletedEntities(true);
        AtlasSearchResult searchResult = this.discoveryService.searchWithParameters(searchParams);
        return searchResult.getEntities();
    }


    private SearchParameters.FilterCriteria qualifiedNamePrefixFilter(String qualifiedNamePrefix) {
        SearchParameters.FilterCriteria attrFilter = new SearchParameters.FilterCriteria();
        attrFilter.setAttributeName("qualifiedName");
        // STARTS_WITH keeps entities whose qualifiedName begins with the given text, so an empty
        // prefix would put no restriction on the name.
        attrFilter.setOperator(SearchParameters.Operator.STARTS_WITH);
        attrFilter.setAttributeValue(qualifiedNamePrefix);
        return attrFilter;
    }

    private SearchParameters.FilterCriteria tenantFilter(String tenant) {
        SearchParameters.FilterCriteria attrFilter = new SearchParameters.FilterCriteria();
        attrFilter.setAttributeName("tenant");
        attrFilter.setOperator(SearchParameters.Operator.EQ);
        attrFilter.setAttributeValue(tenant);
        return attrFilter;
    }

    private SearchParameters.FilterCriteria deprecatedTimeZeroFilter(boolean isZero) {
        SearchParameters.FilterCriteria attrFilter = new SearchParameters.FilterCriteria();
        attrFilter.setAttributeName("deprecatedTime");
        // The flag picks EQ or NEQ against the string "0", giving "is zero" for the non-deprecated
        // search and "is not zero" for the deprecated one.
        attrFilter.setOperator(isZero ? SearchParameters.Operator.EQ : SearchParameters.Operator.NEQ);
        attrFilter.setAttributeValue("0");
        return attrFilter;
    }

    private SearchParameters.FilterCriteria deprecatedTimeNullFilter(boolean isNull) {
        SearchParameters.FilterCriteria attrFilter = new SearchParameters.FilterCriteria();
        attrFilter.setAttributeName("deprecatedTime");
        // No attribute value is set, since IS_NULL and NOT_NULL test only whether deprecatedTime
        // is present.
        attrFilter.setOperator(isNull ? SearchParameters.Operator.IS_NULL : SearchParameters.Operator.NOT_NULL);
        return attrFilter;
    }
}
