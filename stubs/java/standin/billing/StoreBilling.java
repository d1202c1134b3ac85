/*
 * Stand-in for the app store's in-app billing service (not served by any registry; a billing service
 * is not rebuilt). It quotes each product's price from the price column of the store stand-in's
 * product data (stubs/engine/products.properties, or the file that system property
 * smartgps.store.products names) and sells nothing: every purchase answers unpaid.
 */
package standin.billing;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public final class StoreBilling
{
    private StoreBilling()
    {
    }

    /** The price of the product, or null where the store does not sell it. */
    public static String getPrice(String productId)
    {
        Properties products = new Properties();
        try (Reader in = new InputStreamReader(new FileInputStream(
                System.getProperty("smartgps.store.products", "stubs/engine/products.properties")), StandardCharsets.UTF_8))
        {
            products.load(in);
        }
        catch (IOException e)
        {
            return null;
        }
        for (String product : products.stringPropertyNames())
        {
            String[] fields = products.getProperty(product).split(";");
            if (fields[0].equals(productId) && fields.length > 5)
            {
                return fields[5];
            }
        }
        return null;
    }

    /** Opens the store's purchase screen for the product: none opens, nothing is sold. */
    public static boolean startPurchase(String productId)
    {
        return false;
    }
}
