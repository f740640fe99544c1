/*
 * Gson fills this remote configuration payload from the snake_case JSON keys named in each
 * @SerializedName. The class has getters only and no setters, so its values come from
 * deserialization alone. It carries a config version string, an expiry number, and a set of
 * credential and identifier strings for several external services, which callers read back one by
 * one.
 */
package com.cyrato.gameskill.data.model.vo;

import com.google.gson.annotations.SerializedName;

public class CloudConfigData {

  @SerializedName("config_version")
  private String configVersion;

  @SerializedName("expires_at")
  private long expiresAt;

  @SerializedName("volcano_app_id")
  private String volcanoAppId;

  @SerializedName("volcano_access_token")
  private String volcanoAccessToken;

  @SerializedName("volcano_tts_voice_type")
  private String volcanoTtsVoiceType;

  @SerializedName("volcano_asr_resource_id")
  private String volcanoAsrResourceId;

  @SerializedName("gemini_api_key")
  private String geminiApiKey;

  @SerializedName("ark_api_key")
  private String arkApiKey;

  @SerializedName("ark_endpoint_id")
  private String arkEndpointId;

  @SerializedName("cartesia_api_key")
  private String cartesiaApiKey;

  @SerializedName("deepgram_api_key")
  private String deepgramApiKey;

  public String getConfigVersion() {
    return configVersion;
  }

  public long getExpiresAt() {
    return expiresAt;
  }

  public String getVolcanoAppId() {
    return volcanoAppId;
  }

  public String getVolcanoAccessToken() {
    return volcanoAccessToken;
  }

  public String getVolcanoTtsVoiceType() {
    return volcanoTtsVoiceType;
  }

  public String getVolcanoAsrResourceId() {
    return volcanoAsrResourceId;
  }

  public String getGeminiApiKey() {
    return geminiApiKey;
  }

  public String getArkApiKey() {
    return arkApiKey;
  }

  public String getArkEndpointId() {
    return arkEndpointId;
  }

  public String getCartesiaApiKey() {
    return cartesiaApiKey;
  }

  public String getDeepgramApiKey() {
    return deepgramApiKey;
  }
}
