/*
 * Defines three graphql-java scalars, each a GraphQLScalarType built around an anonymous Coercing.
 * DateTime turns a Date or epoch millis into a UTC ISO string, and reads strings or integers back
 * into a Date. Long carries 64-bit integers. Object passes values through unchanged. Values
 * returned from fetchers go through serialize, variables go through parseValue, and literals
 * written inline in the query go through parseLiteral. The private helpers are shared: parseDate
 * serves both date input paths, and toObject walks literal trees for the Object scalar.
 */
package io.confluent.catalog.web.graphql.schema;

import graphql.GraphQLContext;
import graphql.execution.CoercedVariables;
import graphql.language.ArrayValue;
import graphql.language.BooleanValue;
import graphql.language.FloatValue;
import graphql.language.IntValue;
import graphql.language.ObjectField;
import graphql.language.ObjectValue;
import graphql.language.StringValue;
import graphql.language.Value;
import graphql.language.VariableReference;
import graphql.schema.Coercing;
import graphql.schema.CoercingParseLiteralException;
import graphql.schema.CoercingParseValueException;
import graphql.schema.CoercingSerializeException;
import graphql.schema.GraphQLScalarType;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Scalars for the Atlas attribute types that GraphQL lacks: dates, longs and untyped values.
 */
public class JavaScalars {

  /**
   * Dates are written as ISO-8601 date-times in UTC, e.g. 2020-01-01T00:00:00.123Z.
   */
  public static final DateTimeFormatter ISO_FORMATTER_FOR_SERIALIZATION =
      DateTimeFormatter.ISO_OFFSET_DATE_TIME.withZone(ZoneOffset.UTC);

  /**
   * Atlas dates (epoch millis) as ISO date-times. Input takes an ISO date-time, with or without
   * an offset (UTC when absent), or epoch millis, and gives a Date.
   */
  public static final GraphQLScalarType GraphQLDate = GraphQLScalarType.newScalar()
      .name("DateTime")
      .description("An ISO-8601 date-time")
      .coercing(new Coercing<Date, String>() {
        // Accepts a Date, or any Number taken as epoch millis. For example, 0 becomes
        // 1970-01-01T00:00:00Z, because a zero offset prints as Z and a zero fraction is left out.
        @Override
        public String serialize(Object value, GraphQLContext context, Locale locale) {
          if (value instanceof Date) {
            return ISO_FORMATTER_FOR_SERIALIZATION.format(((Date) value).toInstant());
          } else if (value instanceof Number) {
            // longValue narrows any Number, so a Double 1.9 is read as 1 millisecond.
            return ISO_FORMATTER_FOR_SERIALIZATION.format(
                Instant.ofEpochMilli(((Number) value).longValue()));
          }
          throw new CoercingSerializeException("Not a date: " + value);
        }

        // Variables arrive already decoded from JSON, so a number is epoch millis and a string
        // goes through parseDate. Any other type, null included, is rejected.
        @Override
        public Date parseValue(Object input, GraphQLContext context, Locale locale) {
          if (input instanceof Number) {
            return new Date(((Number) input).longValue());
          } else if (input instanceof String) {
            try {
              return parseDate((String) input);
            } catch (DateTimeParseException e) {
              // The parse error is kept as the cause, so its detail is not lost.
              throw new CoercingParseValueException("Not a date: " + input, e);
            }
          }
          throw new CoercingParseValueException("Not a date: " + input);
        }

        // Handles literals written in the query. A string literal is parsed as a date-time and an
        // integer literal is epoch millis. Float, boolean and other literal kinds fall through to
        // the final throw.
        @Override
        public Date parseLiteral(Value<?> input, CoercedVariables variables,
                                 GraphQLContext context, Locale locale) {
          try {
            if (input instanceof StringValue) {
              return parseDate(((StringValue) input).getValue());
            } else if (input instanceof IntValue) {
              // getValue is a BigInteger, narrowed with longValue to epoch millis.
              return new Date(((IntValue) input).getValue().longValue());
            }
          } catch (DateTimeParseException e) {
            throw new CoercingParseLiteralException("Not a date: " + input, e);
          }
          throw new CoercingParseLiteralException("Not a date: " + input);
        }
      })
      .build();

  public static final GraphQLScalarType GraphQLLong = GraphQLScalarType.newScalar()
      .name("Long")
      .description("A 64-bit integer")
      .coercing(new Coercing<Long, Long>() {
        @Override
        public Long serialize(Object value, GraphQLContext context, Locale locale) {
          // Any Number is accepted and narrowed with longValue, so an Integer 5 becomes 5L and a
          // Double 2.7 becomes 2.
          if (value instanceof Number) {
            return ((Number) value).longValue();
          }
          throw new CoercingSerializeException("Not a long: " + value);
        }

        @Override
        public Long parseValue(Object input, GraphQLContext context, Locale locale) {
          // Only numbers are accepted, so a string variable such as "5" is rejected.
          if (input instanceof Number) {
            return ((Number) input).longValue();
          }
          throw new CoercingParseValueException("Not a long: " + input);
        }

        @Override
        public Long parseLiteral(Value<?> input, CoercedVariables variables,
                                 GraphQLContext context, Locale locale) {
          if (input instanceof IntValue) {
            // longValueExact throws ArithmeticException for a literal outside the 64-bit range
            // instead of wrapping it, e.g. 9223372036854775808.
            return ((IntValue) input).getValue().longValueExact();
          }
          throw new CoercingParseLiteralException("Not a long: " + input);
        }
      })
      .build();

  /**
   * Any JSON value: business metadata values, maps and structs.
   */
  public static final GraphQLScalarType GraphQLObjectScalar = GraphQLScalarType.newScalar()
      .name("Object")
      .description("Any value")
      .coercing(new Coercing<Object, Object>() {
        // Output and variable values pass through untouched, so maps and lists keep whatever shape
        // the fetcher or the JSON decoder produced.
        @Override
        public Object serialize(Object value, GraphQLContext context, Locale locale) {
          return value;
        }

        @Override
        public Object parseValue(Object input, GraphQLContext context, Locale locale) {
          return input;
        }

        @Override
        public Object parseLiteral(Value<?> input, CoercedVariables variables,
                                   GraphQLContext context, Locale locale) {
          // Inline literals are graphql-java AST nodes, so toObject has to turn them into plain
          // Java values.
          return toObject(input, variables);
        }
      })
      .build();

  /**
   * An offset date-time is tried first: 2020-01-01T05:00:00+05:00 gives the instant
   * 2020-01-01T00:00:00Z. If that fails, the text is read as a local date-time in UTC, so
   * 2020-01-01T00:00:00 gives 1577836800000 millis. When both fail, the second
   * DateTimeParseException propagates to the callers, which wrap it. A date alone, such as
   * 2020-01-01, fails both.
   */
  private static Date parseDate(String text) {
    try {
      return Date.from(OffsetDateTime.parse(text).toInstant());
    } catch (DateTimeParseException e) {
      return Date.from(LocalDateTime.parse(text).toInstant(ZoneOffset.UTC));
    }
  }

  /**
   * Gives Strings, Booleans, Longs, Doubles, Lists and insertion-ordered Maps, recursing through
   * lists and object fields. A variable reference inside the literal is replaced by its already
   * coerced value.
   */
  private static Object toObject(Value<?> input, CoercedVariables variables) {
    if (input instanceof StringValue) {
      return ((StringValue) input).getValue();
    } else if (input instanceof BooleanValue) {
      return ((BooleanValue) input).isValue();
    } else if (input instanceof IntValue) {
      // Integer literals become Long through longValueExact, which throws beyond 64 bits. Float
      // literals become Double.
      return ((IntValue) input).getValue().longValueExact();
    } else if (input instanceof FloatValue) {
      return ((FloatValue) input).getValue().doubleValue();
    } else if (input instanceof ArrayValue) {
      return ((ArrayValue) input).getValues().stream()
          .map(v -> toObject(v, variables))
          .collect(Collectors.toList());
    } else if (input instanceof ObjectValue) {
      // LinkedHashMap keeps the fields in query order. If a field name repeats, its last value
      // wins.
      Map<String, Object> map = new LinkedHashMap<>();
      for (ObjectField field : ((ObjectValue) input).getObjectFields()) {
        map.put(field.getName(), toObject(field.getValue(), variables));
      }
      return map;
    } else if (input instanceof VariableReference) {
      return variables.get(((VariableReference) input).getName());
    }
    // Any other literal kind, such as null or an enum value, yields null.
    return null;
  }
}
