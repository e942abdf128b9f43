package com.tormerio.commons.analytics.publisher;

import android.content.Context;

import net.appcloudbox.common.analytics.publisher.PublisherUtils;

import org.json.JSONObject;

/**
 * The install's attribution (where the player came from), as the attribution SDK stored its
 * conversion data on the device.
 */
public class PublisherManager
{
    public static PublisherData getPublisherData(Context context)
    {
        return new PublisherData(PublisherUtils.getPublisherInfo(context));
    }

    public static class PublisherData
    {
        public enum InstallMode
        {
            ORGANIC, NON_ORGANIC, UNKNOWN
        }

        private final JSONObject conversionData;

        /**
         * @param conversionData the attribution SDK's conversion data, or null when none is stored
         */
        public PublisherData(JSONObject conversionData)
        {
            this.conversionData = conversionData;
        }

        public JSONObject getConversionData()
        {
            return conversionData;
        }

        public String getCampaign()
        {
            return get("campaign");
        }

        public String getAdSet()
        {
            return get("adset");
        }

        public String getAgency()
        {
            return get("agency");
        }

        public String getAdId()
        {
            return get("ad_id");
        }

        public String getCampaignId()
        {
            return get("campaign_id");
        }

        public String getMediaSource()
        {
            return get("media_source");
        }

        /**
         * From af_status: "Organic" or "Non-organic"; anything else, or no data, is UNKNOWN.
         */
        public InstallMode getInstallMode()
        {
            String status = get("af_status");
            if (status.equalsIgnoreCase("Organic"))
            {
                return InstallMode.ORGANIC;
            }
            return status.equalsIgnoreCase("Non-organic") ? InstallMode.NON_ORGANIC : InstallMode.UNKNOWN;
        }

        private String get(String key)
        {
            return conversionData == null ? "" : conversionData.optString(key, "");
        }
    }
}
