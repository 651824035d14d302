/*
 * Holds request header values as a Gson JsonObject, converting values in and out with a Gson
 * instance whose Double adapter writes whole numbers as longs.
 */
package com.selmelin.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Set;

public class Head {

    private JsonObject data;

    /**
     * A whole double such as 3.0 is written as 3, while 2.5 stays a double.
     */
    private Gson gson=new GsonBuilder().registerTypeAdapter(Double.class, new JsonSerializer<Double>() {
        @Override
        public JsonElement serialize(Double src, Type typeOfSrc, JsonSerializationContext context) {
            // 解决int值自动转为double的bug
            if(src==src.longValue()){
                return new JsonPrimitive(src.longValue());
            }else{
                return new JsonPrimitive(src);
            }
        }
    }).create();


    public static Head create(){
        return new Head();
    }

    private Head() {
        data = new JsonObject();
    }

    public <T> Head put(String name, T value) {
        data.add(name, gson.toJsonTree(value));
        return this;
    }

    /**
     * Gson returns null for a null tree, so a missing name gives null.
     */
    public <T> T get(String name, Class<T> clazz) {
        return gson.fromJson(data.get(name), clazz);
    }

    public <T> T get(String name, Type type) {
        return gson.fromJson(data.get(name), type);
    }

    public JsonElement get(String name) {
        return data.get(name);
    }

    /**
     * 获取所有header name
     */
    public Set<String> getHeaderNames() {
        return data.keySet();
    }

    /**
     * Returns the backing object itself, so edits to it change this Head.
     */
    public JsonObject toJSON() {
        return data;
    }

}
