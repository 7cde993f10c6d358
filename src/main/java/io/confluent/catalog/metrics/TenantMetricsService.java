/*
 * Computes per-tenant catalog metrics from Atlas graph index queries and manages tenant marker
 * entities of type cf_tenant. getMetrics drives the work: for each registered entity type it runs
 * count queries filtered by type, state and the tenant property taken from cf_tenant's "tenant"
 * attribute, then sums those counts over each type and its subtypes. It then walks the tenant's
 * tags and business metadata to count the entities attached to each. Tag and business metadata
 * names appear in the output only as cached base-36 MD5 hashes, with the tenant prefix removed
 * first. Index query failures are logged and treated as zero or skipped rather than propagated.
 */
package io.confluent.catalog.metrics;

import com.google.inject.Singleton;

import io.confluent.catalog.hook.SchemaAtlasTypes;
import io.confluent.catalog.model.ModelConstants;
import io.confluent.catalog.util.CatalogTenantUtils;
import io.confluent.catalog.util.QualifiedNameGenerator;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.apache.atlas.AtlasErrorCode;
import org.apache.atlas.annotation.GraphTransaction;
import org.apache.atlas.exception.AtlasBaseException;
import org.apache.atlas.model.TypeCategory;
import org.apache.atlas.model.instance.AtlasEntity;
import org.apache.atlas.model.metrics.AtlasMetrics;
import org.apache.atlas.model.typedef.AtlasBusinessMetadataDef;
import org.apache.atlas.model.typedef.AtlasStructDef;
import org.apache.atlas.repository.Constants;
import org.apache.atlas.repository.graphdb.AtlasEdge;
import org.apache.atlas.repository.graphdb.AtlasEdgeDirection;
import org.apache.atlas.repository.graphdb.AtlasGraph;
import org.apache.atlas.repository.graphdb.AtlasIndexQuery;
import org.apache.atlas.repository.graphdb.AtlasVertex;
import org.apache.atlas.repository.graphdb.janus.AtlasJanusEdge;
import org.apache.atlas.repository.graphdb.janus.AtlasJanusVertex;
import org.apache.atlas.repository.store.graph.AtlasEntityStore;
import org.apache.atlas.repository.store.graph.v2.AtlasEntityStream;
import org.apache.atlas.repository.store.graph.v2.AtlasGraphUtilsV2;
import org.apache.atlas.repository.store.graph.v2.EntityGraphRetriever;
import org.apache.atlas.services.MetricsService;
import org.apache.atlas.type.AtlasEntityType;
import org.apache.atlas.type.AtlasStructType;
import org.apache.atlas.type.AtlasTypeRegistry;
import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A service to return the metrics based on Atlas entities.
 */
@Singleton
public class TenantMetricsService {
    /**
     * Logs under the MetricsService category rather than this class's own name.
     */
    private static final Logger LOG = LoggerFactory.getLogger(MetricsService.class);

    /**
     * Entity type of the tenant marker entities; its "tenant" attribute names the vertex property
     * that the per-tenant count queries filter on.
     */
    public static final String TENANT_TYPE = "cf_tenant";

    /**
     * Group keys under which getMetrics files values in AtlasMetrics; TYPE_SUBTYPES also serves as
     * the suffix of the rolled-up entity metric names.
     */
    public static final String TYPE = "type";
    public static final String TYPE_SUBTYPES = "typeAndSubTypes";
    public static final String ENTITY = "entity";
    public static final String TAG = "tag";
    public static final String BM = "businessMetadata";
    public static final String GENERAL = "general";

    protected static final String METRIC_COLLECTION_TIME    = "collectionTime";

    protected static final String METRIC_TYPE_COUNT         = "typeCount";
    protected static final String METRIC_TYPE_UNUSED_COUNT  = "typeUnusedCount";
    protected static final String METRIC_ENTITY_COUNT       = "entityCount";
    protected static final String METRIC_ENTITY_DELETED     = "entityDeleted";
    protected static final String METRIC_ENTITY_ACTIVE      = "entityActive";
    protected static final String METRIC_ENTITY_SHELL       = "entityShell";
    protected static final String METRIC_TAG_COUNT = "tagCount";
    protected static final String METRIC_TAG_COUNT_PER_TYPE = "tagCountPerType";
    protected static final String METRIC_ENTITIES_PER_TAG = "tagEntities";
    protected static final String METRIC_BM_COUNT = "businessMetadataCount";
    protected static final String METRIC_BM_COUNT_PER_TYPE = "businessMetadataCountPerType";
    protected static final String METRIC_ENTITIES_PER_BM = "businessMetadataEntities";
    protected static final String METRIC_ATTRS_PER_BM = "businessMetadataAttrs";

    /**
     * These produce names such as "entityActive-typeAndSubTypes", whose maps hold each type's
     * count plus the counts of all its subtypes.
     */
    protected static final String METRIC_ENTITY_ACTIVE_INCL_SUBTYPES = METRIC_ENTITY_ACTIVE + "-" + TYPE_SUBTYPES;
    protected static final String METRIC_ENTITY_DELETED_INCL_SUBTYPES = METRIC_ENTITY_DELETED + "-" + TYPE_SUBTYPES;
    protected static final String METRIC_ENTITY_SHELL_INCL_SUBTYPES = METRIC_ENTITY_SHELL + "-" + TYPE_SUBTYPES;

    /**
     * Radix used to render the MD5 digest, so hashes use digits and lowercase letters.
     */
    private static final int ENCODE_BASE = 36;
    private static final String HASH_ALGORITHM = "MD5";

    /**
     * Memoizes anonymized names across calls; it is shared by all callers of the singleton, hence
     * a concurrent map.
     */
    private final Map<String, String> hashCache = new ConcurrentHashMap<>();

    private final AtlasGraph           atlasGraph;
    private final AtlasTypeRegistry    typeRegistry;
    private final AtlasEntityStore     entityStore;
    /**
     * Placed before each quoted property name in every index query string built below.
     */
    private final String               indexSearchPrefix;

    @Inject
    public TenantMetricsService(AtlasGraph graph, AtlasTypeRegistry typeRegistry,
                           AtlasEntityStore entityStore) {
        atlasGraph        = graph;
        this.typeRegistry = typeRegistry;
        this.entityStore = entityStore;
        indexSearchPrefix = AtlasGraphUtilsV2.getIndexSearchPrefix();
    }

    /**
     * Get all active Tenants
     */

    public List<String> getTenants() {
        return getTenants(AtlasEntity.Status.ACTIVE);
    }

    /**
     * Returns the tenant property of each cf_tenant vertex in the given state, rendered as a
     * string. If the query throws, result stays null, getVerticesFromIndexQueryResult adds
     * nothing, and the list comes back empty. A vertex without the property becomes the string
     * "null" through Objects.toString.
     */
    private List<String> getTenants(AtlasEntity.Status status) {
        // fetch tenants using indexQuery
        Iterator<AtlasIndexQuery.Result> result = null;
        String                           indexQuery = indexSearchPrefix + "\"" + Constants.ENTITY_TYPE_PROPERTY_KEY + "\" : (%s)" + " AND " +
                indexSearchPrefix + "\"" + Constants.STATE_PROPERTY_KEY + "\" : (%s)";

        // Fills the two %s slots in order: the tenant type name, then the state name such as
        // ACTIVE.
        indexQuery = String.format(indexQuery, TENANT_TYPE, status.name());

        AtlasEntityType cfEntity = typeRegistry.getEntityTypeByName(TENANT_TYPE);
        AtlasStructType.AtlasAttribute tenantAttr = cfEntity.getAttribute("tenant");

        try {
            result = atlasGraph.indexQuery(Constants.VERTEX_INDEX, indexQuery).vertices();
        } catch (Exception e) {
            LOG.error("Failed fetching using indexQuery: " + e.getMessage());
        }

        List<AtlasVertex> entityVertices = new ArrayList<>();
        getVerticesFromIndexQueryResult(result, entityVertices);

        return entityVertices.stream()
                .map(v -> Objects.toString(EntityGraphRetriever.mapVertexToPrimitive(
                        v, tenantAttr.getVertexPropertyName(), tenantAttr.getAttributeDef())))
                .collect(Collectors.toList());
    }

    /**
     * Creates a cf_tenant entity whose qualifiedName, tenant and name are all the given tenant
     * string, unless one with that qualifiedName already exists. A failed guid lookup is swallowed
     * and treated as absent, so control falls through to createOrUpdate.
     */
    public void maybeCreateTenant(String tenant) throws AtlasBaseException {
        // check if it exists first
        AtlasEntityType entityType = ensureEntityType(TENANT_TYPE);
        Map<String, Object> attributes = Collections.singletonMap("qualifiedName", tenant);
        String guid = null;
        try {
            guid = entityStore.getGuidByUniqueAttributes(entityType, attributes);
        } catch (AtlasBaseException ignored) {
        }

        // create it if it doesn't exist
        if (guid == null) {
            AtlasEntity entity = new AtlasEntity(TENANT_TYPE);
            entity.setAttribute("qualifiedName", tenant);
            entity.setAttribute("tenant", tenant);
            entity.setAttribute("name", tenant);
            // A null tenant stays null here instead of failing on toLowerCase.
            entity.setAttribute("nameLower", tenant != null ? tenant.toLowerCase() : null);
            entity.setAttribute("createTime", new Date());
            entityStore.createOrUpdate(new AtlasEntityStream(entity), false);
        }
    }

    /**
     * Resolves an entity type by name and turns an unknown name into an AtlasBaseException instead
     * of returning null.
     */
    private AtlasEntityType ensureEntityType(String typeName) throws AtlasBaseException {
        AtlasEntityType ret = typeRegistry.getEntityTypeByName(typeName);

        if (ret == null) {
            throw new AtlasBaseException(AtlasErrorCode.TYPE_NAME_INVALID, TypeCategory.ENTITY.name(), typeName);
        }

        return ret;
    }

    /**
     * Get tenant metrics
     */
    @GraphTransaction
    public AtlasMetrics getMetrics(String tenant) {
        // Maps below are keyed by entity type name or by anonymized tag or business metadata name;
        // the entity and attached-entity maps never store a zero count, so an absent key means
        // zero.
        Collection<String> entityDefNames                    = typeRegistry.getAllEntityDefNames();
        Map<String, Long>  activeEntityCount = new HashMap<>();
        Map<String, Long>  deletedEntityCount = new HashMap<>();
        Map<String, Long>  shellEntityCount = new HashMap<>();
        Map<String, Long>  entityTypeTagCount = new HashMap<>();
        Map<String, Long>  taggedEntityCount = new HashMap<>();
        Map<String, Long>  entityTypeBmCount = new HashMap<>();
        Map<String, Long>  bmAttachedEntityCount = new HashMap<>();
        Map<String, Long>  bmAttrCount = new HashMap<>();
        Map<String, Long>  activeEntityCountTypeAndSubTypes = new HashMap<>();
        Map<String, Long>  deletedEntityCountTypeAndSubTypes = new HashMap<>();
        Map<String, Long>  shellEntityCountTypeAndSubTypes = new HashMap<>();

        // The tenant attribute's vertex property name is what getTypeCount, getTypeShellCount and
        // countBM add as the tenant clause.
        AtlasEntityType cfEntity = typeRegistry.getEntityTypeByName(TENANT_TYPE);
        AtlasStructType.AtlasAttribute tenantAttr = cfEntity.getAttribute("tenant");

        long unusedTypeCount = 0;
        long totalEntities = 0;

        // Active and deleted counts both feed totalEntities; a type with neither in this tenant
        // counts as unused even if it has shell entities.
        if (entityDefNames != null) {
            for (String entityDefName : entityDefNames) {
                long activeCount = getTypeCount(entityDefName, AtlasEntity.Status.ACTIVE, tenantAttr, tenant);
                if (activeCount > 0) {
                    activeEntityCount.put(entityDefName, activeCount);
                    totalEntities += activeCount;
                }
                long deletedCount = getTypeCount(entityDefName, AtlasEntity.Status.DELETED, tenantAttr, tenant);
                if (deletedCount > 0) {
                    deletedEntityCount.put(entityDefName, deletedCount);
                    totalEntities += deletedCount;
                }
                if (activeCount == 0 && deletedCount == 0) {
                    unusedTypeCount += 1;
                }
                long shellCount = getTypeShellCount(entityDefName, tenantAttr, tenant);
                if (shellCount > 0) {
                    shellEntityCount.put(entityDefName, shellCount);
                }
            }
        }

        // active, deleted and shell entity counts #typeAndAllSubTypes
        Collection <AtlasEntityType> allEntityTypes = typeRegistry.getAllEntityTypes();
        // Rolls counts up the type hierarchy: if type A has subtype B, and A has 2 active entities
        // while B has 3, A's typeAndSubTypes entry is 5 and B's is 3. Types missing from a
        // per-type map contribute 0.
        for (AtlasEntityType entityType: allEntityTypes) {
            long entityActiveCount = 0;
            long entityDeletedCount = 0;
            long entityShellCount = 0;
            for (String type : entityType.getTypeAndAllSubTypes()) {
                entityActiveCount += activeEntityCount.get(type) == null ? 0 : activeEntityCount.get(type);
                entityDeletedCount += deletedEntityCount.get(type) == null ? 0 : deletedEntityCount.get(type);
                entityShellCount += shellEntityCount.get(type) == null ? 0 : shellEntityCount.get(type);
            }
            // skip counts which are zero
            if (entityActiveCount > 0) {
                activeEntityCountTypeAndSubTypes.put(entityType.getTypeName(), entityActiveCount);
            }
            if (entityDeletedCount > 0) {
                deletedEntityCountTypeAndSubTypes.put(entityType.getTypeName(), entityDeletedCount);
            }
            if (entityShellCount > 0) {
                shellEntityCountTypeAndSubTypes.put(entityType.getTypeName(), entityShellCount);
            }
        }

        Collection<String> classificationDefNames = typeRegistry.getAllClassificationDefNames();
        long             classificationDefCount = 0;
        if (classificationDefNames != null) {
            // A tag definition belongs to this tenant only by its name starting with this prefix;
            // countTags itself adds no tenant clause, so this check is the only tenant filter on
            // tags.
            String tenantPrefix = QualifiedNameGenerator.ensureTypeTenantPrefix(tenant, "");
            Map<String, Set<String>> countByEntityType = new HashMap<>();
            for (String classificationDefName : classificationDefNames) {
                if (classificationDefName.startsWith(tenantPrefix)) {
                    classificationDefCount++;
                    String typeTenantPrefix = CatalogTenantUtils.tenantToEscaped(tenant) + "__";
                    // Removes the escaped tenant plus "__" before hashing, so the reported key is
                    // the hash of the bare tag name.
                    String anonymizedTagDefName = anonymize(classificationDefName.replace(typeTenantPrefix, ""));
                    countTags(
                            classificationDefName,
                            anonymizedTagDefName,
                            AtlasEntity.Status.ACTIVE,
                            countByEntityType,
                            taggedEntityCount
                    );
                }
            }
            // countByEntityType holds distinct qualified names per entity type across all the
            // tenant's tags, so an entity carrying two tags adds 1 here but 1 to each tag's own
            // entry in taggedEntityCount.
            entityTypeTagCount = countByEntityType.entrySet().stream()
                    .collect(Collectors.toMap(Map.Entry::getKey, e -> (long) e.getValue().size()));
        }

        Collection<AtlasBusinessMetadataDef> bmDefs = typeRegistry.getAllBusinessMetadataDefs();
        long             bmDefCount = 0;
        if (bmDefs != null) {
            String tenantPrefix = QualifiedNameGenerator.ensureTypeTenantPrefix(tenant, "");
            Map<String, Set<String>> countByEntityType = new HashMap<>();
            for (AtlasBusinessMetadataDef bmDef : bmDefs) {
                // Same name-prefix tenant filter as for tags; countBM additionally filters on the
                // tenant property.
                if (bmDef.getName().startsWith(tenantPrefix)) {
                    bmDefCount++;
                    String typeTenantPrefix = CatalogTenantUtils.tenantToEscaped(tenant) + "__";
                    String anonymizedBMDefName = anonymize(bmDef.getName().replace(typeTenantPrefix, ""));
                    List <AtlasStructDef.AtlasAttributeDef> attrDefs = bmDef.getAttributeDefs();
                    // Stores one less than the number of attribute definitions, e.g. 4 definitions
                    // give 3; a null list gives 0.
                    bmAttrCount.put(anonymizedBMDefName, (long)(attrDefs == null ? 0 : attrDefs.size() - 1));
                    countBM(
                            bmDef.getName(),
                            anonymizedBMDefName,
                            AtlasEntity.Status.ACTIVE,
                            tenantAttr,
                            tenant,
                            countByEntityType,
                            bmAttachedEntityCount
                    );
                }
            }
            // Per entity type, the number of distinct entities carrying any of the tenant's
            // business metadata.
            entityTypeBmCount = countByEntityType.entrySet().stream()
                    .collect(Collectors.toMap(Map.Entry::getKey, e -> (long) e.getValue().size()));
        }

        // GENERAL holds the scalar values; the ENTITY, TAG and BM groups hold the maps built
        // above.
        AtlasMetrics metrics = new AtlasMetrics();
        metrics.addMetric(GENERAL, METRIC_COLLECTION_TIME,   System.currentTimeMillis());
        // Counts every registered type name of any category, not limited to this tenant.
        metrics.addMetric(GENERAL, METRIC_TYPE_COUNT,        getAllTypesCount());
        metrics.addMetric(GENERAL, METRIC_TAG_COUNT,         classificationDefCount);
        metrics.addMetric(GENERAL, METRIC_BM_COUNT,          bmDefCount);
        metrics.addMetric(GENERAL, METRIC_TYPE_UNUSED_COUNT, unusedTypeCount);
        metrics.addMetric(GENERAL, METRIC_ENTITY_COUNT,      totalEntities);
        metrics.addMetric(ENTITY, METRIC_ENTITY_ACTIVE,      activeEntityCount);
        metrics.addMetric(ENTITY, METRIC_ENTITY_DELETED,     deletedEntityCount);
        metrics.addMetric(ENTITY, METRIC_ENTITY_SHELL,       shellEntityCount);
        metrics.addMetric(ENTITY, METRIC_ENTITY_ACTIVE_INCL_SUBTYPES,  activeEntityCountTypeAndSubTypes);
        metrics.addMetric(ENTITY, METRIC_ENTITY_DELETED_INCL_SUBTYPES, deletedEntityCountTypeAndSubTypes);
        metrics.addMetric(ENTITY, METRIC_ENTITY_SHELL_INCL_SUBTYPES, shellEntityCountTypeAndSubTypes);
        metrics.addMetric(TAG, METRIC_TAG_COUNT_PER_TYPE,       entityTypeTagCount);
        metrics.addMetric(TAG, METRIC_ENTITIES_PER_TAG, taggedEntityCount);
        metrics.addMetric(BM, METRIC_BM_COUNT_PER_TYPE,       entityTypeBmCount);
        metrics.addMetric(BM, METRIC_ENTITIES_PER_BM, bmAttachedEntityCount);
        metrics.addMetric(BM, METRIC_ATTRS_PER_BM, bmAttrCount);
        return metrics;
    }

    /**
     * Returns the index's total hit count for vertices of the type and state, adding a tenant
     * clause only when both the tenant attribute and the tenant are non-null. Without that clause
     * the third format argument has no slot and String.format ignores it. A thrown query or a null
     * total yields 0.
     */
    private long getTypeCount(String typeName, AtlasEntity.Status status, AtlasStructType.AtlasAttribute tenantAttr, String tenant) {
        Long ret = null;
        String indexQuery = indexSearchPrefix + "\"" + Constants.ENTITY_TYPE_PROPERTY_KEY + "\" : (%s)" + " AND " +
                indexSearchPrefix + "\"" + Constants.STATE_PROPERTY_KEY + "\" : (%s)";
        if (tenantAttr != null && tenant != null) {
            indexQuery +=  " AND " + indexSearchPrefix + "\"" + tenantAttr.getVertexPropertyName() + "\" : (%s)";
        }

        indexQuery = String.format(indexQuery, typeName, status.name(), tenant);

        try {
            ret = atlasGraph.indexQuery(Constants.VERTEX_INDEX, indexQuery).vertexTotals();
        } catch (Exception e) {
            LOG.error("Failed fetching using indexQuery: " + e.getMessage());
        }

        return ret == null ? 0 : ret;
    }

    /**
     * Finds vertices whose type is the tag name in the given state, follows each incoming edge to
     * the vertex at its other end, and counts every edge whose vertex passes countEntityByName.
     * The count is per edge, while countByEntityType keeps distinct qualified names. A failed
     * query is logged and leaves both maps untouched.
     */
    private void countTags(
            String typeName,
            String anonymizedTagDefName,
            AtlasEntity.Status status,
            Map<String, Set<String>> countByEntityType,
            Map<String, Long> taggedEntityCount
    ) {
        String indexQuery = indexSearchPrefix + "\"" + Constants.ENTITY_TYPE_PROPERTY_KEY + "\" : (%s)" + " AND " +
                indexSearchPrefix + "\"" + Constants.STATE_PROPERTY_KEY + "\" : (%s)";

        indexQuery = String.format(indexQuery, typeName, status.name());

        Iterator<AtlasIndexQuery.Result<AtlasJanusVertex, AtlasJanusEdge>> tagIterator;
        try {
            tagIterator = atlasGraph.indexQuery(Constants.VERTEX_INDEX, indexQuery).vertices();
        } catch (Exception e) {
            LOG.error("CountTags failed fetching using indexQuery", e);
            return;
        }
        long entityCount = 0;
        while (tagIterator.hasNext()) {
            for (AtlasEdge<AtlasJanusVertex, AtlasJanusEdge> tagEdge :
                    tagIterator.next().getVertex().getEdges(AtlasEdgeDirection.IN)) {
                if (countEntityByName(tagEdge.getOutVertex(), countByEntityType)) {
                    entityCount++;
                }
            }
        }
        if (entityCount > 0) {
            taggedEntityCount.put(anonymizedTagDefName, entityCount);
        }
    }

    /**
     * Matches vertices whose business metadata name property equals the definition name with its
     * tenant prefix stripped and index-escaped, in the given state and, when both are present,
     * with the tenant value. Each hit vertex is passed once to countEntityByName; a failed query
     * is logged and nothing is recorded.
     */
    private void countBM(
            String bmName,
            String anonymizedBMDefName,
            AtlasEntity.Status status,
            AtlasStructType.AtlasAttribute tenantAttr,
            String tenant,
            Map<String, Set<String>> countByEntityType,
            Map<String, Long> bmAttachedEntityCount
    ) {
        // For a definition named X, the property queried is "X.__bmName".
        String attributeName = bmName + "." + "__bmName";
        String indexQuery = indexSearchPrefix + "\"" + attributeName + "\" : (%s)"
                + " AND " + indexSearchPrefix + "\"" + Constants.STATE_PROPERTY_KEY + "\" : (%s)";
        if (tenantAttr != null && tenant != null) {
            indexQuery +=  " AND " + indexSearchPrefix + "\"" + tenantAttr.getVertexPropertyName() + "\" : (%s)";
        }
        String attributeValue = QualifiedNameGenerator.stripTypeTenantPrefix(tenant, bmName);
        indexQuery = String.format(indexQuery, AtlasStructType.AtlasAttribute.escapeIndexQueryValue(attributeValue),
                status.name(), tenant);

        Iterator<AtlasIndexQuery.Result<AtlasJanusVertex, AtlasJanusEdge>> iterator;
        try {
            iterator = atlasGraph.indexQuery(Constants.VERTEX_INDEX, indexQuery).vertices();
        } catch (Exception e) {
            LOG.error("CountBM failed fetching using indexQuery", e);
            return;
        }
        long entityCount = 0;
        while (iterator.hasNext()) {
            if (countEntityByName(iterator.next().getVertex(), countByEntityType)) {
                entityCount++;
            }
        }
        if (entityCount > 0) {
            bmAttachedEntityCount.put(anonymizedBMDefName, entityCount);
        }
    }

    /**
     * Adds the entity's qualified name to the set for its type and reports whether it was counted.
     * Accepted types are sr_ names known to SchemaAtlasTypes, or any name known to
     * ModelConstants.EntityTypes, since && binds tighter than ||. It returns true even if the name
     * was already in the set, so callers count hits while the sets hold distinct entities.
     */
    private boolean countEntityByName(AtlasVertex<AtlasJanusVertex, AtlasJanusEdge> entityVertex,
                                      Map<String, Set<String>> countByEntityType) {
        String typeName = entityVertex.getProperty(Constants.TYPE_NAME_PROPERTY_KEY, String.class);
        String qualifiedName = entityVertex.getProperty("Referenceable.__u_qualifiedName", String.class);
        // A vertex missing either property is rejected with a warning and leaves the map
        // unchanged.
        if (typeName == null || qualifiedName == null) {
            LOG.warn("Either typeName or qualifiedName is null, should not have happened.");
            return false;
        }

        // Only known schema registry and catalog entity types are counted.
        if (typeName.startsWith("sr_") && SchemaAtlasTypes.get(typeName) != null
                || ModelConstants.EntityTypes.get(typeName) != null) {
            countByEntityType
                    .computeIfAbsent(typeName, k -> new HashSet<>())
                    .add(qualifiedName);
            return true;
        } else {
            // Unknown type, log a warning and skip.
            LOG.warn("Undefined entity type: {}", typeName);
            return false;
        }
    }

    /**
     * Get a count of Entity Shells in the typeName.
     */
    private long getTypeShellCount(String typeName, AtlasStructType.AtlasAttribute tenantAttr, String tenant) {
        // Counts vertices of the type that are flagged incomplete and carry the tenant value;
        // unlike getTypeCount, no state filter applies and the tenant clause is always added. A
        // failure or null total yields 0.
        Long ret = null;
        String indexQuery = indexSearchPrefix + "\"" + Constants.ENTITY_TYPE_PROPERTY_KEY + "\" : (%s)" + " AND " +
                indexSearchPrefix + "\"" + Constants.IS_INCOMPLETE_PROPERTY_KEY + "\" : " + Constants.INCOMPLETE_ENTITY_VALUE +
                " AND " + indexSearchPrefix + "\"" + tenantAttr.getVertexPropertyName() + "\" : (%s)";

        indexQuery = String.format(indexQuery, typeName, tenant);
        try {
            ret = atlasGraph.indexQuery(Constants.VERTEX_INDEX, indexQuery).vertexTotals();
        } catch (Exception e) {
            LOG.error("Failed fetching using indexQuery: " + e.getMessage());
        }

        return ret == null ? 0 : ret;
    }

    /**
     * Get count of all types
     *
     * @return number of registered type names
     */
    private int getAllTypesCount() {
        Collection<String> allTypeNames = typeRegistry.getAllTypeNames();
        // A null or empty collection gives 0.
        return CollectionUtils.isNotEmpty(allTypeNames) ? allTypeNames.size() : 0;
    }

    /**
     * Drains the iterator into the supplied collection and returns that same collection; a null
     * iterator, as left by a failed query, adds nothing.
     */
    private Collection<AtlasVertex> getVerticesFromIndexQueryResult(Iterator<AtlasIndexQuery.Result> idxQueryResult,
                                                                    Collection<AtlasVertex> vertices) {
        if (idxQueryResult != null) {
            while (idxQueryResult.hasNext()) {
                AtlasVertex vertex = idxQueryResult.next().getVertex();
                vertices.add(vertex);
            }
        }
        return vertices;
    }

    /**
     * Returns the cached hash of the input, computing it on first use. If computeHash returns
     * null, computeIfAbsent stores nothing, so a later call computes it again.
     */
    private String anonymize(String input) {
        if (input == null) {
            return null;
        }
        return hashCache.computeIfAbsent(input, TenantMetricsService::computeHash);
    }

    /**
     * Reads the MD5 digest of the UTF-8 bytes as a non-negative BigInteger (signum 1) and writes
     * it in base 36. Leading zero digits vanish, so hash lengths vary. Returns null if MD5 is
     * unavailable.
     */
    private static String computeHash(String input) {
        try {
            MessageDigest md = MessageDigest.getInstance(HASH_ALGORITHM);
            md.update(input.getBytes(StandardCharsets.UTF_8));
            byte[] strHash = md.digest();
            BigInteger bigInt = new BigInteger(1, strHash);
            return bigInt.toString(ENCODE_BASE);
        } catch (NoSuchAlgorithmException e) {
            LOG.error("Unsupported message digest algorithm: " + HASH_ALGORITHM, e);
            return null;
        }
    }
}
