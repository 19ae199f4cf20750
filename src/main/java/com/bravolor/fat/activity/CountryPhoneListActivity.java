/*
 * Shows a pick list of countries with their dialing codes and returns the chosen code to the
 * caller. initGetData binds the views and creates the lists and helpers. It then loads the hot
 * countries and the full list from string-array resources, builds a header of hot-country rows,
 * wires the side-bar and item listeners, and attaches a CountrySortAdapter over the sorted full
 * list. Both ways of choosing, a header row or a list item, end the same way: an Intent carrying
 * the code under "countryNumber", RESULT_OK, then finish().
 */
package com.bravolor.fat.activity;

import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bravolor.fat.R;
import com.bravolor.fat.country.CharacterParserUtil;
import com.bravolor.fat.country.CountryComparator;
import com.bravolor.fat.country.CountrySortAdapter;
import com.bravolor.fat.country.CountrySortModel;
import com.bravolor.fat.country.GetCountryNameSort;
import com.bravolor.fat.country.SideBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CountryPhoneListActivity extends BaseActivity {

    private ListView country_lv_countryList;
    private EditText country_edt_search;
    private TextView dialog;
    private SideBar sideBar;
    /**
     * The full country list, sorted with CountryComparator; the adapter shows it and item clicks
     * index into it, so both rely on the same order.
     */
    private List<CountrySortModel> mAllCountryList;
    /**
     * Hot countries in resource order; they appear only as header rows and are not passed to the
     * adapter.
     */
    private List<CountrySortModel> hotCountry;
    private CountryComparator pinyinComparator;
    private CountrySortAdapter adapter;
    private List<CountrySortModel> allCountry;
    private ImageView country_iv_clearText;
    private GetCountryNameSort countryChangeUtil;
    private CharacterParserUtil characterParserUtil;

    @Override
    protected int getContentViewId() {
        return R.layout.activity_country_phone_list;
    }

    @Override
    protected void initGetData() {
        findViewById(R.id.back_icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.title)).setText(getResources().getString(R.string.country_title));
        // Order matters: initView creates the lists that getHot and getCountryList fill,
        // addHeadView iterates hotCountry so it must follow getHot, and the header is added before
        // setAdapter is called.
        initView();
        getHot();
        getCountryList();

        addHeadView();

        // setListener runs before adapter is assigned; the side-bar callback reads that field only
        // when a letter is touched, after initGetData has finished.
        setListener();
        Collections.sort(mAllCountryList, pinyinComparator);
        allCountry.addAll(mAllCountryList);
        adapter = new CountrySortAdapter(CountryPhoneListActivity.this, mAllCountryList);
        country_lv_countryList.setAdapter(adapter);
    }

    private void addHeadView() {
        AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
        // All hot-country rows are stacked in this one LinearLayout, so the list gets a single
        // header view, which the position - 1 offset in the item listener depends on.
        LinearLayout layout = (LinearLayout) View.inflate(CountryPhoneListActivity.this,R.layout.comm_list,null);
        for (CountrySortModel temp : hotCountry) {
            View view  = View.inflate(CountryPhoneListActivity.this,R.layout.country_head_list,null);
            TextView countrName = view.findViewById(R.id.c_name);
            TextView countrCode = view.findViewById(R.id.c_code);
            countrName.setText(temp.getCountryName());
            countrCode.setText(temp.getCountryNumber());
            // The dialing code travels in the row's tag so the shared click handler can read it
            // back from v.
            view.setTag(temp.getCountryNumber());
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.putExtra("countryNumber", (String) v.getTag());
                    setResult(RESULT_OK, intent);
                    finish();
                }
            });
            layout.addView(view);
        }
        // Inflated with a null parent, the layout has no list layout params, so full-width
        // AbsListView params are set before it is added as a header.
        layout.setLayoutParams(lp);
        country_lv_countryList.addHeaderView(layout);
    }


    private void setListener() {
        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

            @Override
            public void onTouchingLetterChanged(String s) {
                // Only the first character of the touched letter is used to look up an adapter
                // position; -1 means nothing matched and the list is left where it is.
                int position = adapter.getPositionForSection(s.charAt(0));
                // With one header, an adapter position of 5 becomes list position 6.
                if (position != -1) {
                    // the header view takes list position 0
                    country_lv_countryList.setSelection(position + country_lv_countryList.getHeaderViewsCount());
                }
            }
        });
        // ListView positions include the header, so the first country arrives as position 1.
        country_lv_countryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // the header view takes list position 0
                String countrytNumber = mAllCountryList.get(position - 1).countryNumber;
                Intent intent = new Intent();
                intent.putExtra("countryNumber", countrytNumber);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }





    private void initView() {
        country_lv_countryList = findViewById(R.id.country_lv_list);
        dialog = findViewById(R.id.country_dialog);
        sideBar = findViewById(R.id.country_sidebar);
        sideBar.setTextView(dialog);
        mAllCountryList = new ArrayList<CountrySortModel>();
        hotCountry = new ArrayList<CountrySortModel>();
        allCountry = new ArrayList<CountrySortModel>();

        pinyinComparator = new CountryComparator();
        countryChangeUtil = new GetCountryNameSort();
        characterParserUtil = new CharacterParserUtil();
    }

    private void getCountryList() {
        // Each entry holds a name and a dialing code joined by an asterisk; an entry without one
        // makes info[1] throw ArrayIndexOutOfBoundsException.
        String[] countryCode_list = getResources().getStringArray(R.array.country_code_list);
        for (String temp : countryCode_list) {
            String[] info = temp.split("\\*");
            String name = info[0];
            String code = info[1];

            // The section letter is taken from the getSelling sort key; if that yields null, the
            // raw name is tried instead.
            String sortkey = characterParserUtil.getSelling(name);
            CountrySortModel countryModel = new CountrySortModel(name, code, sortkey);
            String sortLetterString = countryChangeUtil.getSortLetterBySortKey(sortkey);
            if (sortLetterString == null) {
                sortLetterString = countryChangeUtil.getSortLetterBySortKey(name);
            }
            countryModel.sortLetters = sortLetterString;
            mAllCountryList.add(countryModel);
        }
        Collections.sort(mAllCountryList, pinyinComparator);
    }

    /**
     * Parses the hot-country array the same way as getCountryList but does not sort it, so the
     * header rows follow resource order.
     */
    private void getHot() {
        String[] countryCode_list = getResources().getStringArray(R.array.hot_country);
        for (int i = 0; i < countryCode_list.length; i++) {
            String temp = countryCode_list[i];
            String[] info = temp.split("\\*");
            String name = info[0];
            String code = info[1];

            String sortkey = characterParserUtil.getSelling(name);
            CountrySortModel countryModel = new CountrySortModel(name, code, sortkey);
            String sortLetterString = countryChangeUtil.getSortLetterBySortKey(sortkey);
            if (sortLetterString == null) {
                sortLetterString = countryChangeUtil.getSortLetterBySortKey(name);
            }
            countryModel.sortLetters = sortLetterString;
            hotCountry.add(countryModel);
        }
    }


}
