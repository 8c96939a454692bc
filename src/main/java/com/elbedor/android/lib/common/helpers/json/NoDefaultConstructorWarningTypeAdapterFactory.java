/*
 * A Gson factory that never supplies an adapter: it always returns null, so Gson moves on to the
 * next factory. Outside release builds it only logs a warning for each requested class that lacks
 * a no-argument constructor.
 */
package com.elbedor.android.lib.common.helpers.json;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.ElbedorBuildConfig;
import com.elbedor.android.lib.hub.requests.ElbedorHubRequest;

import java.util.Arrays;
import java.util.List;

public class NoDefaultConstructorWarningTypeAdapterFactory implements TypeAdapterFactory {
    private final List<Class> primitiveWrappers = Arrays.asList(Boolean.class, Character.class, String.class, Byte.class,
            Short.class, Integer.class, Long.class, Float.class, Double.class);

    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        Class<? super T> rawType = type.getRawType();
        // Request types, primitive wrappers, String, interfaces, primitives and enums are not
        // checked.
        if ( !( ElbedorHubRequest.class.isAssignableFrom( rawType ) || primitiveWrappers.contains( rawType ) || rawType.isInterface() || rawType.isPrimitive() || rawType.isEnum() ) ) {
            try{
                // getDeclaredConstructor with no arguments finds a no-arg constructor of any
                // visibility.
                rawType.getDeclaredConstructor();
            }catch(NoSuchMethodException e){

                if(!"release".equals(ElbedorBuildConfig.getBuildType())) {
                    Logger.e("NoDefaultConstructorWarningTypeAdapterFactory.create",
                            "Class " + rawType.getName() + " has no default constructor, this might cause gradle to use an UnsafeAllocator!");
                }
            }
        }
        return null;
    }
}
