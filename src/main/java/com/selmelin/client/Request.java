/*
 * Builds a gateway call envelope: serviceId, method, namespace, sessionId, version and a JSON data
 * payload, plus a Head of header values.
 */
package com.selmelin.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.annotations.Expose;

import java.lang.reflect.Type;
import java.util.Map;
import java.util.Set;

public class Request {
    @Expose
    private String serviceId;
    @Expose
    private String method;
    @Expose
    private String namespace;
    /**
     * Package-private so the gateway client in this package can set the session and version before
     * sending.
     */
    @Expose
    String sessionId;
    @Expose
    Integer version;
    /**
     * Not exposed, so mergeService and head never appear in the serialized JSON directly.
     */
    private String mergeService;
    @Expose
    private JsonElement data;
    private Head head;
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
    }).excludeFieldsWithoutExposeAnnotation().create();

    /**
     * 设置服务名
     *
     * @param service 服务名支持以下两种格式
     *                namespace+SPLIT_NAMESPACE+serviceId+SPLIT_METHOD+method
     *                serviceId+SPLIT_METHOD+method
     */
    public Request setService(String service) {
        // For ns + SPLIT_NAMESPACE + svc + SPLIT_METHOD + m, namespace becomes ns, method becomes
        // m, and serviceId is what remains after both are removed.
        if (service.contains(Constant.SPLIT_NAMESPACE)) {
            namespace = service.split(Constant.SPLIT_NAMESPACE)[0];
        }
        if (service.contains(Constant.SPLIT_METHOD)) {
            method = service.split(Constant.SPLIT_METHOD)[1];
        }
        mergeService=service;
        serviceId = service.replace(namespace + Constant.SPLIT_NAMESPACE, "").replace(Constant.SPLIT_METHOD + method, "");
        return this;
    }

    /**
     * 设置服务名
     */
    public Request setService(String namespace, String serviceId, String method) {
        this.namespace = namespace;
        this.serviceId = serviceId;
        this.method = method;
        mergeService=serviceId;
        // Blank or null parts are left out of mergeService, so a call with only serviceId and
        // method gives svc + SPLIT_METHOD + m.
        if(namespace!=null && !"".equals(namespace.trim())){
            mergeService=namespace+Constant.SPLIT_NAMESPACE+mergeService;
        }
        if(method!=null && !"".equals(method.trim())){
            mergeService=mergeService+Constant.SPLIT_METHOD+method;
        }
        return this;
    }



    /**
     * 获取服务名
     * @return namespace+SPLIT_NAMESPACE+serviceId+SPLIT_METHOD+method
     */
    public String getNameSpaceAndServiceIdAndMethod(){
        return mergeService;
    }

    public String getNamespace(){
        return namespace;
    }

    public String getServiceId() {
        return serviceId;
    }

    public String getMethod() {
        return method;
    }


    public Request() {
        data = new JsonObject();
        head=Head.create();
    }

    public Request(Map<String, Object> body) {
        this.data = gson.toJsonTree(body);
        head=Head.create();
    }

    public <T> Request put(String name, T value) {
        // put, get and keySet all need data to be a JSON object and throw RuntimeException
        // otherwise.
        if (data.isJsonObject()) {
            data.getAsJsonObject().add(name, gson.toJsonTree(value));
            return this;
        } else {
            throw new RuntimeException("Response body is json");
        }

    }

    public <T> T get(String name, Class<T> clazz) {
        if (data.isJsonObject()) {
            JsonElement element = data.getAsJsonObject().get(name);
            return gson.fromJson(element, clazz);
        } else {
            throw new RuntimeException("Response body is json");
        }
    }

    public JsonObject toJSON() {
        // head is added by hand, because excluding fields without @Expose leaves it out of the
        // tree.
        JsonObject temp = (JsonObject) gson.toJsonTree(this);
        temp.add("head",head.toJSON());
        return temp;
    }

    public Set<String> keySet() {
        if (data.isJsonObject()) {
            return data.getAsJsonObject().keySet();
        } else {
            throw new RuntimeException("Response body is json");
        }
    }

    public Head getHead() {
        return head;
    }

    public void setHead(Head head) {
        this.head = head;
    }
}
