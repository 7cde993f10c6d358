package io.confluent.catalog.web.rest.entities;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;

import org.apache.atlas.model.discovery.SearchParameters;

/**
 * Constants are read by name. Reordering changes only their ordinals.
 */
public enum TimeRangeType {
  CUSTOM,
  LAST_7_DAYS,
  LAST_30_DAYS,
  LAST_MONTH,
  THIS_MONTH,
  TODAY,
  YESTERDAY,
  THIS_YEAR,
  LAST_YEAR,
  THIS_QUARTER,
  LAST_QUARTER,
  LAST_3_MONTHS,
  LAST_6_MONTHS,
  LAST_12_MONTHS;

  /**
   * The range as an AND of a GTE start and an LTE end criterion on the attribute (Atlas 2.1.0
   * has no TIME_RANGE operator).
   */
  public static SearchParameters.FilterCriteria toCriteria(String attr, long start, long end) {
    SearchParameters.FilterCriteria gte = new SearchParameters.FilterCriteria();
    gte.setAttributeName(attr);
    gte.setOperator(SearchParameters.Operator.GTE);
    gte.setAttributeValue(String.valueOf(start));
    SearchParameters.FilterCriteria lte = new SearchParameters.FilterCriteria();
    lte.setAttributeName(attr);
    lte.setOperator(SearchParameters.Operator.LTE);
    lte.setAttributeValue(String.valueOf(end));
    SearchParameters.FilterCriteria range = new SearchParameters.FilterCriteria();
    range.setCondition(SearchParameters.FilterCriteria.Condition.AND);
    range.setCriterion(Arrays.asList(gte, lte));
    return range;
  }

  /**
   * The criteria for this named range, from its first day to now, in the system time zone.
   * CUSTOM has no bounds of its own and gives the whole time line.
   */
  public SearchParameters.FilterCriteria toCriteria(String attr) {
    ZoneId zone = ZoneId.systemDefault();
    LocalDate today = LocalDate.now(zone);
    LocalDate quarter = today.withDayOfMonth(1).minusMonths((today.getMonthValue() - 1) % 3);
    LocalDate start;
    LocalDate end = today.plusDays(1);
    switch (this) {
      case LAST_7_DAYS: start = today.minusDays(7); break;
      case LAST_30_DAYS: start = today.minusDays(30); break;
      case LAST_MONTH: end = today.withDayOfMonth(1); start = end.minusMonths(1); break;
      case THIS_MONTH: start = today.withDayOfMonth(1); break;
      case TODAY: start = today; break;
      case YESTERDAY: end = today; start = today.minusDays(1); break;
      case THIS_YEAR: start = today.withDayOfYear(1); break;
      case LAST_YEAR: end = today.withDayOfYear(1); start = end.minusYears(1); break;
      case THIS_QUARTER: start = quarter; break;
      case LAST_QUARTER: end = quarter; start = quarter.minusMonths(3); break;
      case LAST_3_MONTHS: start = today.minusMonths(3); break;
      case LAST_6_MONTHS: start = today.minusMonths(6); break;
      case LAST_12_MONTHS: start = today.minusMonths(12); break;
      default: return toCriteria(attr, 0L, Long.MAX_VALUE);
    }
    return toCriteria(attr, start.atStartOfDay(zone).toInstant().toEpochMilli(),
        end.atStartOfDay(zone).toInstant().toEpochMilli() - 1);
  }
}
