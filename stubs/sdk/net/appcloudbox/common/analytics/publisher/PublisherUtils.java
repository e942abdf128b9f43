// Replacement for the SDK's PublisherUtils: answers the attribution (conversion) data the attribution SDK stores on the device, or null.
package net.appcloudbox.common.analytics.publisher;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class PublisherUtils
{
    public static JSONObject getPublisherInfo(Context context)
    {
        String stored = context.getSharedPreferences("appsflyer-data", Context.MODE_PRIVATE).getString("attributionId", null);
        if (stored == null)
        {
            return null;
        }
        try
        {
            return new JSONObject(stored);
        }
        catch (JSONException e)
        {
            return null;
        }
    }
}
