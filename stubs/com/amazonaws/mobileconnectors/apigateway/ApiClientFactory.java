/*
 * Stand-in for the AWS API Gateway client runtime, which no registry here serves. build() returns
 * a client whose calls send real HTTP requests: method and path from the interface's annotations,
 * the unannotated argument as the JSON body, the API key in header x-api-key, and the JSON reply
 * read into the call's return type. The endpoint is the interface's @Service one unless the system
 * property apigateway.endpoint is set; it is read at each call.
 */
package com.amazonaws.mobileconnectors.apigateway;

import com.amazonaws.mobileconnectors.apigateway.annotation.Operation;
import com.amazonaws.mobileconnectors.apigateway.annotation.Parameter;
import com.amazonaws.mobileconnectors.apigateway.annotation.Service;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class ApiClientFactory {
    private final Gson gson = new Gson();
    private String apiKey;

    public ApiClientFactory apiKey(String apiKey) {
        this.apiKey = apiKey;
        return this;
    }

    public <T> T build(Class<T> apiClass) {
        String defaultEndpoint = apiClass.getAnnotation(Service.class).endpoint();
        return apiClass.cast(Proxy.newProxyInstance(apiClass.getClassLoader(), new Class<?>[] { apiClass },
                (proxy, method, args) -> invoke(System.getProperty("apigateway.endpoint", defaultEndpoint), method, args)));
    }

    private Object invoke(String endpoint, Method method, Object[] args) {
        Operation operation = method.getAnnotation(Operation.class);
        String path = operation.path();
        Object body = null;
        Annotation[][] annotations = method.getParameterAnnotations();

        for (int i = 0; i < annotations.length; i++) {
            Parameter parameter = annotations[i].length > 0 ? (Parameter) annotations[i][0] : null;

            if (null == parameter) {
                body = args[i];
            } else if ("path".equals(parameter.location())) {
                path = path.replace("{" + parameter.name() + "}",
                        URLEncoder.encode(String.valueOf(args[i]), StandardCharsets.UTF_8).replace("+", "%20"));
            }
        }

        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(endpoint + path).openConnection();
            connection.setRequestMethod(operation.method());
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", "application/json");

            if (null != apiKey) {
                connection.setRequestProperty("x-api-key", apiKey);
            }

            if (null != body) {
                connection.setDoOutput(true);

                try (OutputStream out = connection.getOutputStream()) {
                    out.write(gson.toJson(body).getBytes(StandardCharsets.UTF_8));
                }
            }

            int status = connection.getResponseCode();

            if ((status < 200) || (status > 299)) {
                throw new ApiClientException("HTTP " + status + " from " + endpoint + path + ": "
                        + read(connection.getErrorStream()));
            }

            return gson.fromJson(read(connection.getInputStream()), method.getGenericReturnType());
        } catch (IOException e) {
            throw new ApiClientException("Cannot reach " + endpoint + path + ": " + e);
        }
    }

    private static String read(InputStream in) throws IOException {
        if (null == in) {
            return "";
        }

        try (InputStream stream = in) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            stream.transferTo(bytes);
            return bytes.toString(StandardCharsets.UTF_8);
        }
    }
}
