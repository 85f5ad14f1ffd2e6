/*
 * Backs a tariff list with an alphabet index for fast scrolling. The constructor maps each
 * uppercase first letter of a title to the position of the first item with that letter, and keeps
 * the sorted letters as the sections that getSections and getPositionForSection read. getView
 * builds each row and shows a letter header only where an item's first letter differs from the one
 * before it. Headers and index line up only if dataList is sorted by title, and every title must
 * be non-empty because of substring(0, 1) and charAt(0).
 */
package ru.selnetec.ui.view;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import ru.selnetec.lk.R;

import templates.TariffListItemLayout;

public class AlphabeticalAdapter extends BaseAdapter implements
        SectionIndexer {
    /**
     * Maps each uppercase first letter to the index of the first item whose title starts with it.
     */
    private HashMap<String, Integer> alphaIndexer;
    /**
     * The keys of alphaIndexer in sorted order; an index into this array is a section number.
     */
    private String[] sections;
    private List<TariffListItemLayout> dataList;

    private Context context;

    public AlphabeticalAdapter(Context c, List<TariffListItemLayout> dataList) {
        this.dataList = dataList;
        this.context = c;

        alphaIndexer = new HashMap<String, Integer>();

        for (int i = 0; i < dataList.size(); i++) {
            // Example: titles "Alpha", "Apex", "beta" at positions 0 to 2 give A→0 and B→2, and
            // "Apex" is skipped because A is already recorded.
            String tmp = dataList.get(i).getTitle().substring(0, 1)
                    .toUpperCase();
            if (!alphaIndexer.containsKey(tmp))
                alphaIndexer.put(tmp, i);

        }

        Set<String> sectionLetters = alphaIndexer.keySet();

        ArrayList<String> sectionList = new ArrayList<String>(sectionLetters);

        // Strings sort in natural order, so the example gives sections ["A", "B"].
        Collections.sort(sectionList);

        sections = new String[sectionList.size()];

        for (int i = 0; i < sectionList.size(); i++)
            sections[i] = sectionList.get(i);
    }

    @Override
    public int getCount() {
        return dataList.size();
    }

    @Override
    public Object getItem(int position) {
        return dataList.get(position);

    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getSectionForPosition(int g) {
        return 1;

    }

    @Override
    public int getPositionForSection(int section) {
        // Turns a section number into a list position through its letter, so section 1 ("B") gives
        // 2 in the example; a number outside the array throws.
        return alphaIndexer.get(sections[section]);
    }

    @Override
    public Object[] getSections() {
        return sections;
    }

    @Override
    public View getView(int position, View rowView, ViewGroup parent) {

        // A new row is inflated on every call, so the section container starts empty before
        // setSection adds a header to it.
        View vi = ((Activity) context).getLayoutInflater().inflate(R.layout.tariff_list_item, null);

        LinearLayout linearSection = (LinearLayout) vi.findViewById(R.id.section);

        String name = dataList.get(position).getTitle();

        char currentAlpha = name.toUpperCase().charAt(0);

        // The first row always gets a header; a later row gets one only when its first letter
        // differs from the row above, so "Alpha", "Apex", "Beta" show headers at rows 0 and 2.
        if (position == 0) {
            setSection(linearSection, name);
        } else {
            char previousAlpha = dataList
                    .get(position - 1).getTitle().toUpperCase()
                    .charAt(0);
            if (currentAlpha != previousAlpha) {
                setSection(linearSection, name);
            } else {
                linearSection.setVisibility(View.GONE);
            }
        }
        TextView rowTitle = (TextView) vi
                .findViewById(R.id.tariff_list_group);

        rowTitle.setText(name);

        return vi;
    }

    /**
     * Adds a TextView with the uppercase first letter to the section container and leaves the
     * container visible.
     */
    private void setSection(final LinearLayout linearSection, String name) {
        TextView tvSection = new TextView(context);
        tvSection.setText(name.substring(0, 1).toUpperCase());
        linearSection.addView(tvSection);
    }

}
