/*
 * Stand-in for the app store's in-app billing service (not served by any registry; a billing service
 * is not rebuilt). It quotes each product's price from the price column of the store stand-in's
 * product data (stubs/engine/products.properties under basedir, or the file that system property
 * smartgps.store.products names) and sells nothing: every purchase answers unpaid. The engine
 * stand-in (test sources, which can reach this class but not the other way round) reads the same
 * product data through products(), and its map description's rows through rows().
 */
package standin.billing;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public final class StoreBilling
{
    private static String smProductsPath;
    private static List<String[]> smProducts;

    private StoreBilling()
    {
    }

    /** The price of the product, or null where the store does not sell it. */
    public static String getPrice(String productId)
    {
        List<String[]> products = products();
        for (String[] fields : products == null ? new ArrayList<String[]>() : products)
        {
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

    /**
     * The product data's rows product.1, product.2, ... (split and trimmed as rows() does), read
     * once per file; null when the file cannot be read. The rows are not to be changed.
     */
    public static synchronized List<String[]> products()
    {
        String path = System.getProperty("smartgps.store.products",
                new File(System.getProperty("basedir", "."), "stubs/engine/products.properties").getPath());
        if (!path.equals(smProductsPath))
        {
            Properties products = new Properties();
            try (Reader in = new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8))
            {
                products.load(in);
                smProducts = rows(products, "product");
            }
            catch (IOException e)
            {
                smProducts = null;
            }
            smProductsPath = path;
        }
        return smProducts;
    }

    /** The rows prefix.1, prefix.2, ... of the values, split at ';' and trimmed. */
    public static List<String[]> rows(Properties values, String prefix)
    {
        List<String[]> rows = new ArrayList<String[]>();
        for (int i = 1; values.getProperty(prefix + "." + i) != null; i++)
        {
            String[] row = values.getProperty(prefix + "." + i).split(";");
            for (int f = 0; f < row.length; f++)
            {
                row[f] = row[f].trim();
            }
            rows.add(row);
        }
        return rows;
    }
}
