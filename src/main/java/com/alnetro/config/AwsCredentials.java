/*
 * Turns a pipeline's credentials JSON into one of two kinds of AWS credentials.
 * createAwsCredentials picks ACCESS_KEY when aws_access_key_id is present and ROLE otherwise, and
 * fills only that kind's fields; the getters then read them back, and the fields of the other kind
 * stay null.
 */
package com.alnetro.config;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;

/**
 * AWS credentials from a pipeline's CREDENTIALS JSON, with the key names of AWS's own tools:
 * aws_access_key_id, aws_secret_access_key and aws_session_token for an access key, or role_arn
 * for a role to assume.
 */
public class AwsCredentials {
    public enum Type {
        ACCESS_KEY,
        ROLE
    }

    // the system properties that the AWS SDK reads and that an access key sets
    public static final List<String> SYSTEM_PROPERTIES =
        List.of("aws.accessKeyId", "aws.secretAccessKey", "aws.sessionToken", "aws.region");

    /**
     * Set once by createAwsCredentials and never changed afterwards; the getters of the kind that
     * wasn't chosen return null.
     */
    private Type m_type;
    private String m_accessKeyId;
    private String m_secretAccessKey;
    private String m_sessionToken;
    private String m_roleArn;

    // Returns null for an empty JSON; a JSON without aws_access_key_id is a role.
    public static AwsCredentials createAwsCredentials(String credentialsJson) {
        if (credentialsJson == null || credentialsJson.isEmpty()) {
            return null;
        }
        // Gson throws here when the text isn't valid JSON or its top level isn't an object, so
        // "[]" fails rather than giving a role.
        JsonObject json = JsonParser.parseString(credentialsJson).getAsJsonObject();
        AwsCredentials creds = new AwsCredentials();
        if (json.has("aws_access_key_id")) {
            creds.m_type = Type.ACCESS_KEY;
            creds.m_accessKeyId = json.get("aws_access_key_id").getAsString();
            // Unlike the session token, this key is read without getOptional, so a JSON with an
            // access key id but no secret key throws a NullPointerException.
            creds.m_secretAccessKey = json.get("aws_secret_access_key").getAsString();
            creds.m_sessionToken = getOptional(json, "aws_session_token");
        } else {
            creds.m_type = Type.ROLE;
            // Any object without aws_access_key_id lands here, so "{}" gives a ROLE whose role ARN
            // is null.
            creds.m_roleArn = getOptional(json, "role_arn");
        }
        return creds;
    }

    /**
     * An absent key gives null instead of an exception; a present value goes through getAsString,
     * so a number such as 5 comes back as "5".
     */
    private static String getOptional(JsonObject json, String key) {
        JsonElement value = json.get(key);
        return value == null ? null : value.getAsString();
    }

    public Type getType() {
        return m_type;
    }

    public String getAccessKeyId() {
        return m_accessKeyId;
    }

    public String getSecretAccessKey() {
        return m_secretAccessKey;
    }

    public String getSessionToken() {
        return m_sessionToken;
    }

    public String getRoleArn() {
        return m_roleArn;
    }
}
