/*
 * Shows one row per country from CountryPhone, in the form "name +code". A tap answers
 * CorePlugin's stored country-selection context and closes the screen, while back closes it
 * without any answer.
 */
package cn.calvadex.client.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import cn.calvadex.client.R;
import cn.calvadex.client.util.CountryPhone;

import com.ixlanex.plugin.CorePlugin;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the countries with their dialling codes; the one picked answers the web side's
 * chooseCountry with {"country": name, "code": dialling code}.
 */
public class CountryChooseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_country_choose);
        // Rows are built in the same order as countries, so a tapped position indexes both lists.
        final List<String> countries = CountryPhone.getCountrys();
        List<String> rows = new ArrayList<>();
        for (String country : countries) {
            rows.add(country + " +" + CountryPhone.getNumberByCountry(country));
        }
        ListView list = findViewById(R.id.lv_country);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
        list.setOnItemClickListener((parent, view, position, id) -> {
            String country = countries.get(position);
            // With no selection context stored, the tap only closes the screen.
            if (CorePlugin.SelectCountryContext != null) {
                try {
                    CorePlugin.SelectCountryContext.success(new JSONObject().put("country", country)
                            .put("code", CountryPhone.getNumberByCountry(country)));
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
            finish();
        });
        findViewById(R.id.ll_back).setOnClickListener(v -> finish());
    }
}
