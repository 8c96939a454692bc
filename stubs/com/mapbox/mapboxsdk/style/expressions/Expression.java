// Stand-in for com.mapbox.mapboxsdk.style.expressions.Expression of the Mapbox Maps SDK 9.2: the filter expressions
// the app builds (literal, get, has, ==, all), evaluated against a feature where the renderer would filter.
package com.mapbox.mapboxsdk.style.expressions;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.mapbox.geojson.Feature;

public class Expression {

    private final String operator;
    private final Object[] arguments;

    Expression(String operator, Object... arguments) {
        this.operator = operator;
        this.arguments = arguments;
    }

    public static Expression literal(String value) {
        return new Expression("literal", value);
    }

    public static Expression get(String key) {
        return new Expression("get", key);
    }

    public static Expression has(String key) {
        return new Expression("has", key);
    }

    public static Expression eq(Expression compareOne, String compareTwo) {
        return new Expression("==", compareOne, literal(compareTwo));
    }

    public static Expression all(Expression... input) {
        return new Expression("all", (Object[]) input);
    }

    /** Stand-in: whether a feature passes this expression used as a filter. */
    public boolean matches(Feature feature) {
        return Boolean.TRUE.equals(evaluate(feature));
    }

    private Object evaluate(Feature feature) {
        switch (operator) {
            case "literal":
                return arguments[0];
            case "has": {
                String key = (String) arguments[0];
                return "$id".equals(key) ? feature.id() != null : feature.hasNonNullValueForProperty(key);
            }
            case "get": {
                JsonElement value = feature.getProperty((String) arguments[0]);
                return value instanceof JsonPrimitive ? ((JsonPrimitive) value).getAsString() : null;
            }
            case "==": {
                Object one = ((Expression) arguments[0]).evaluate(feature);
                Object two = ((Expression) arguments[1]).evaluate(feature);
                return one == null ? two == null : one.equals(two);
            }
            case "all":
                for (Object argument : arguments) {
                    if (!((Expression) argument).matches(feature)) {
                        return false;
                    }
                }
                return true;
            default:
                return null;
        }
    }
}
