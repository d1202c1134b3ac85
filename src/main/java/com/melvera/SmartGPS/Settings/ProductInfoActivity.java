/*
 * Shows a read-only list of product details as label and value rows. onCreate only inflates the
 * layout, keeps the list view and sets up the close bar. The list is filled in onEngineReady, once
 * the engine from EngineManager can be queried. Each row pairs a localized label with a value from
 * the application object, the engine or string resources, and a private ArrayAdapter draws each
 * pair in a two-line system row.
 */
package com.melvera.SmartGPS.Settings;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melvera.SmartGPS.Activity.BaseActivityWithEngine;
import com.melvera.SmartGPS.FlowHandler;
import com.melvera.SmartGPS.MainApplication;
import com.melvera.SmartGPS.R;
import com.melvera.SmartGPS.Widget.ControlBar;
import com.quanotra.EML.Engine;
import com.quanotra.SmartEco.EngineManager.EngineManager;

import java.util.ArrayList;
import java.util.List;

public class ProductInfoActivity extends BaseActivityWithEngine {

    /**
     * A label and value pair for one row; both fields are set once by the constructor.
     */
    private class ProductInfoItem {
        String name;
        String value;

        public ProductInfoItem(String n, String v) {
            name = n;
            value = v;
        }
    }

    private class ProductInfoAdapter extends ArrayAdapter<ProductInfoItem> {

        public ProductInfoAdapter(Context context, int textViewResourceId, List<ProductInfoItem> objects) {
            super(context, textViewResourceId, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Context context = getContext();
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = layoutInflater.inflate(android.R.layout.simple_list_item_2, parent, false);

            TextView labelView = (TextView) rowView.findViewById(android.R.id.text1);
            TextView valueView = (TextView) rowView.findViewById(android.R.id.text2);

            ProductInfoItem item = getItem(position);
            // A null item leaves both text views empty instead of failing.
            if (item != null) {
                labelView.setText(item.name);
                valueView.setText(item.value);
            }

            return rowView;
        }
    }

    private ListView mList;
    private ProductInfoItem mGPSFirstFix;
    private ProductInfoItem mSerialNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_info);
        mList = (ListView) findViewById(R.id.productInfoList);


        ControlBar topControlBar = (ControlBar) findViewById(R.id.topControlBar);
        topControlBar.setTitle(getString(R.string.ID_PRODUCT_INFO_HEADER));
        topControlBar.addAction(getString(R.string.ID_COMMON_CLOSE_BUTTON), ControlBar.Alignment.RIGHT, FlowHandler.getCloseButtonListener(this));
    }

    @Override
    protected void onEngineReady() {
        super.onEngineReady();

        Resources res = getResources();
        Engine engine = EngineManager.getEngineManager().getEngine();

        ArrayList<ProductInfoItem> values = new ArrayList<ProductInfoItem>();

        mSerialNumber = new ProductInfoItem(res.getString(R.string.ID_SETTINGS_GENERAL_PRODUCTINFO_SERIAL_NO), ((MainApplication) getApplication()).getDeviceID());
        values.add(mSerialNumber);
        values.add(new ProductInfoItem(res.getString(R.string.ID_SETTINGS_GENERAL_PRODUCTINFO_GEOGRAPHIC_AREA), engine.getGeographicAreas()));
        values.add(new ProductInfoItem(res.getString(R.string.ID_SETTINGS_GENERAL_PRODUCTINFO_MVC), engine.getMVC()));
        String baseMapVersion = engine.getBaseMapVersion();
		// The delimiter is a regular expression, so the dot is escaped; an unescaped dot would
		// match every character, and split would return an empty array.
		String delimiter = "\\.";
		String[] BaseMap = baseMapVersion.split(delimiter);
		// Only the part before the first dot is shown, so 12.3.4 becomes 12. A version with no dot
		// stays whole, and the length check keeps the original string when split returns nothing,
		// as for a version made only of dots.
		if (BaseMap.length > 0) baseMapVersion = BaseMap[0];
        values.add(new ProductInfoItem(res.getString(R.string.ID_SETTINGS_GENERAL_PRODUCTINFO_BASEMAP_VERSION), baseMapVersion));
        String detailedMapVer = engine.getDetailMapVersion();
		String[] DetailedMap = detailedMapVer.split(delimiter);
		if (DetailedMap.length > 0) detailedMapVer = DetailedMap[0];
		values.add(new ProductInfoItem(res.getString(R.string.ID_SETTINGS_GENERAL_PRODUCTINFO_DETAILED_MAP_VERSION), detailedMapVer));
        values.add(new ProductInfoItem(res.getString(R.string.ID_SETTINGS_GENERAL_PRODUCTINFO_PRODUCT_NAME), res.getString(R.string.ID_APP_NAME)));
		String coreVer = engine.getEngineVersion();
		String[] Core = coreVer.split(delimiter);
		if (Core.length > 0) coreVer = Core[0];
        values.add(new ProductInfoItem(res.getString(R.string.ID_SETTINGS_GENERAL_PRODUCTINFO_CORE_VERSION), coreVer));
        String userId = ((MainApplication) getApplication()).getStoreInstance().getMagellanId();
        // A null or empty store id is replaced by the localized not-registered text.
        if (userId == null || userId.isEmpty())
            userId = res.getString(R.string.ID_SETTINGS_GENERAL_PRODUCTINFO_NOT_REGISTERED);
        values.add(new ProductInfoItem(res.getString(R.string.ID_SETTINGS_GENERAL_PRODUCTINFO_USERID), userId));

        String softwareVersion = ((MainApplication) getApplication()).getSoftwareVersion();
        values.add(new ProductInfoItem(res.getString(R.string.ID_SETTINGS_GENERAL_PRODUCTINFO_SW_VERSION), softwareVersion));


        // The layout id passed here is simple_list_item_1, but getView inflates its own two-line
        // row, so this id is not used for drawing.
        ProductInfoAdapter adapter = new ProductInfoAdapter(this, android.R.layout.simple_list_item_1, values);

        mList.setAdapter(adapter);
    }

}
