/*
 * Holds process-wide UI settings in static fields. configure stores the product and variant and
 * derives isVox and fileSuffix from the lower-cased variant, so it must run before getVariantKey,
 * getLayoutScale or any reader of those fields. The class also keeps the shared MenuProvider and
 * sends alerts on a background thread.
 */
package com.sellaza.ui;

import com.sellaza.tools.AppInfoLog;

public class AppConfig
{
    private static MenuProvider menuProvider;
    private static String variant;
    private static String product;

    public static boolean isVox = false;
    public static String fileSuffix;

    static final String BASE_URL = "https://vendor.example/";


    public static void configure(String prod, String var)
    {
        variant = var;
        product = prod;

        // Example: configure(p, "Vox") gives the key "vox", so isVox is true and fileSuffix is
        // ".voxb"; a null variant throws here.
        isVox = getVariantKey().equals("vox");

        fileSuffix = "." + getVariantKey() + "b";
    }


    public static MenuProvider getMenuProvider()
    {
        return menuProvider;
    }

    public static void setMenuProvider(MenuProvider mp)
    {
        menuProvider = mp;
    }

    public static String getVariant()
    {
        return variant;
    }

    public static String getProduct()
    {
        return product;
    }

    public static String getVariantKey()
    {
        return variant.toLowerCase();
    }

    public static float getLayoutScale()
    {
        return (isVox) ? 1.91f : 6.643f;
    }

    /**
     * Returns at once; the post runs on a minimum-priority thread, and any failure is only
     * printed, so the caller never learns whether the alert went out.
     */
    public static void sendAlert(final String message)
    {
        Thread thread = new Thread ("larp") {
            public void run () {
                setPriority (MIN_PRIORITY);
                try
                {
                    String urlWhole = "https://vendor.example/lux/alert.php";
                    String urlValues = "message=" + message;
                    AppInfoLog.post(urlWhole, urlValues, "UTF-8");
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        };
        thread.start ();
    }
}
