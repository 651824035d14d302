/*
 * Wraps a gateway response body as a Gson JsonElement, reads its code and note fields, and turns
 * the whole body or single named fields into Java objects. Both constructors build the same Gson
 * instance. One then parses the given text; the other starts from an empty JSON object that
 * callers fill through setCode, setNote and put. Each data accessor except toJSONString first
 * checks that the body is a JSON object: getCode and getNote fall back to 0 and null, and the rest
 * throw RuntimeException.
 */
package com.selmelin.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class Response {

    /**
     * Parsed body. It is an object when built empty, otherwise whatever the JSON text holds, so an
     * array or primitive body makes the typed accessors throw.
     */
    private JsonElement data;

    private Gson gson ;

    private Head head;

    public Response(String json) {
        gson  = new GsonBuilder().registerTypeAdapter(Double.class, new JsonSerializer<Double>() {
            @Override
            public JsonElement serialize(Double aDouble, Type type, JsonSerializationContext jsonSerializationContext) {
                // The Double is unboxed and compared with its long truncation, so 3.0 is written
                // as 3 while 3.5 stays 3.5. This only affects values serialized through put, not
                // toObject or get.
                if(aDouble == aDouble.longValue()) {
                    return new JsonPrimitive(aDouble.longValue());
                }
                return new JsonPrimitive(aDouble);
            }
        }).create();
        // Malformed text makes JsonParser throw here, so no Response is created from it.
        data = JsonParser.parseString(json);
    }

    public Response() {
        gson  = new GsonBuilder().registerTypeAdapter(Double.class, new JsonSerializer<Double>() {
            @Override
            public JsonElement serialize(Double aDouble, Type type, JsonSerializationContext jsonSerializationContext) {
                if(aDouble == aDouble.longValue()) {
                    return new JsonPrimitive(aDouble.longValue());
                }
                return new JsonPrimitive(aDouble);
            }
        }).create();
        data = new JsonObject();
    }

    public int getCode() {
        if(data.isJsonObject()) {
            JsonElement codeEle = data.getAsJsonObject().get("code");
            // A missing code reads as 0; for example, {"note":"x"} gives 0.
            return codeEle == null ? 0  : codeEle.getAsInt();
        }
        return 0;
    }
    public String getNote() {
        if(data.isJsonObject()) {
            JsonElement noteEle = data.getAsJsonObject().get("note");
            // An absent key and an explicit JSON null both return null.
            return noteEle == null || noteEle.isJsonNull() ? null : noteEle.getAsString();
        }
        return null;
    }
    /**
     * Package-private, so only same-package code sets code and note. addProperty replaces any
     * existing value.
     */
    Response setCode(int code) {
        if(data.isJsonObject()) {
            data.getAsJsonObject().addProperty("code", code);
            return this;
        }
        throw new RuntimeException("Response body is not json");
    }

    Response setNote(String note) {
        if(data.isJsonObject()) {
            data.getAsJsonObject().addProperty("note", note);
            return this;
        }
        throw new RuntimeException("Response body is not json");
    }
    public String toJSONString() {
        return data.toString();
    }
    public <T> T toObject(Class clazz) {
        if(data.isJsonObject()) {
            return (T)gson.fromJson(data,clazz);
        }
        throw new RuntimeException("Response body is not json");
    }

    public <T> T toObject(Type type) {
        if(data.isJsonObject()) {
            return gson.fromJson(data,type);
        }
        throw new RuntimeException("Response body is not json");
    }

    /**
     * The value is converted through the custom Gson, so numbers follow the whole-Double rule
     * above. Reusing a name overwrites the earlier entry.
     */
    public <T> Response put(String name,T value) {
        if(data.isJsonObject()) {
            data.getAsJsonObject().add(name,gson.toJsonTree(value));
            return this;
        }
        throw new RuntimeException("Response body is not json");
    }

    public <T> T get(String name,Class<T> clazz) {
        if(data.isJsonObject()) {
            JsonElement element = data.getAsJsonObject().get(name);
            return gson.fromJson(element,clazz);
        }
        throw new RuntimeException("Response body is not json");
    }

    public <T> T get(String name,Type type) {
        if(data.isJsonObject()) {
            JsonElement  element = data.getAsJsonObject().get(name);
            return gson.fromJson(element,type);
        }
        throw new RuntimeException("Response body is not json");
    }

    public Head getHead() {
        return head;
    }

    public void setHead(Head head) {
        this.head = head;
    }
}
