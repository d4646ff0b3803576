/*
 * Shows a third-party license screen: a list of library names and a detail area that fills in for
 * whichever name is chosen. The constructor builds a fixed list of entries, adds one clickable
 * name row per entry, binds the detail views, and then shows the first entry. Clicking a name row
 * passes the entry stored in its tag to showLicense. showLicense sets or hides each detail row:
 * name, homepage link, license name, license link taken from a lookup table, description, and
 * notice text read from a raw resource. The last shown entry is remembered so that clicking it
 * again does nothing.
 */
package com.privilia.mobile.android.zerodrive.view;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.privilia.mobile.android.util21.NumberParser;
import com.privilia.mobile.android.zerodrive.R;
import com.privilia.mobile.android.zerodrive.data.TrackInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Acts as the click listener for every name row added in addLicenseItem.
 */
public class ThirdPartyLicenseView extends BaseStatusView implements View.OnClickListener {
    private ArrayList<TrackInfo> licenses = new ArrayList<TrackInfo>();
    /**
     * Each row pairs a license-name string resource with its link string resource, and
     * findLicenseLinkResource matches on the first column. A license name that is not listed here,
     * such as the one used by the last entry, gets no link row.
     */
    private int[][] licenseResourceIds = {{R.string.ThirdPartyLicenseApacheLicenseVersion20, R.string.ThirdPartyLicenseApacheLicenseVersion20Link},
                                          {R.string.ThirdPartyLicenseMITLicense, R.string.ThirdPartyLicenseMITLicenseLink},
                                          {R.string.ThirdPartyLicenseLGPL, R.string.ThirdPartyLicenseLGPLLink}};
    private LinearLayout licenseListLayout;
    private TextView nameTextView;
    private TextView nameLinkTextView;
    private TextView licenseTextView;
    private TextView licenseLinkTextView;
    private TextView descriptionTextView;
    private TextView noticeTextView;
    /**
     * Null until the first showLicense call; it is compared by reference to skip redisplaying the
     * same entry.
     */
    private TrackInfo selectedLicense;

    public ThirdPartyLicenseView(final Context context, final View viewModel) {
        super(context, viewModel);
        // Order matters: initLicenses must fill the list before bindViews adds one row per entry,
        // and bindViews must bind the detail views before showLicense writes to them.
        initLicenses();
        bindViews();

        // With an empty list the detail views keep their layout defaults.
        if (licenses.size() > 0) {
            showLicense(licenses.get(0));
        }
    }

    @Override
    public void destroy() {
    }

    /**
     * Scans licenseResourceIds in order and returns 0 when no row matches; callers treat 0 as "no
     * link". For example, the MIT name resource matches the second row and returns its link
     * resource.
     */
    private int findLicenseLinkResource(final int resourceId) {
        int linkResourceId = 0;

        for (int[] licenseRes: licenseResourceIds) {
            if (licenseRes[0] == resourceId) {
                linkResourceId = licenseRes[1];

                break;
            }
        }

        return linkResourceId;
    }

    /**
     * The URL is inserted without escaping, so it must not contain a double quote or it would
     * break the href attribute.
     */
    private String buildLinkHtml(final String link) {
        return String.format("<a href=\"%s\">Link</a>", link);
    }

    /**
     * Each entry holds a name, license name, description, raw notice resource (0 means none) and
     * homepage URL. List order is display order, and the first entry is the one shown at start.
     */
    private void initLicenses() {
        licenses.add(new TrackInfo(R.string.ThirdPartyLicenseApacheHttpComponentsName, R.string.ThirdPartyLicenseApacheLicenseVersion20, R.string.ThirdPartyLicenseApacheHttpComponentsDescription, 0, "http://hc.apache.org/index.html"));
        licenses.add(new TrackInfo(R.string.ThirdPartyLicenseArcMenuName, R.string.ThirdPartyLicenseApacheLicenseVersion20, R.string.ThirdPartyLicenseArcMenuDescription, R.raw.arc_menu_license, "https://github.com/daCapricorn/ArcMenu"));
        licenses.add(new TrackInfo(R.string.ThirdPartyLicenseColorPickerPreferenceName, R.string.ThirdPartyLicenseApacheLicenseVersion20, R.string.ThirdPartyLicenseColorPickerPreferenceDescription, R.raw.color_picker_preference_license, "https://github.com/attenzione/android-ColorPickerPreference"));
        licenses.add(new TrackInfo(R.string.ThirdPartyLicenseDragSortListViewName, R.string.ThirdPartyLicenseApacheLicenseVersion20, R.string.ThirdPartyLicenseDragSortListViewDescription, R.raw.drag_sort_listview_license, "https://github.com/imbryk/drag-sort-listview"));
        licenses.add(new TrackInfo(R.string.ThirdPartyLicenseJcifsName, R.string.ThirdPartyLicenseLGPL, R.string.ThirdPartyLicenseJcifsDescription, 0, "https://jcifs.samba.org/"));
        licenses.add(new TrackInfo(R.string.ThirdPartyLicenseJsoupName, R.string.ThirdPartyLicenseMITLicense, R.string.ThirdPartyLicenseJsoupDescription, R.raw.jsoup_license, "https://jsoup.org/"));
        licenses.add(new TrackInfo(R.string.ThirdPartyLicenseMaterialIconsName, R.string.ThirdPartyLicenseApacheLicenseVersion20, R.string.ThirdPartyLicenseMaterialIconsDescription, 0, "https://github.com/google/material-design-icons"));
        licenses.add(new TrackInfo(R.string.ThirdPartyLicenseMp3agicName, R.string.ThirdPartyLicenseMITLicense, R.string.ThirdPartyLicenseMp3agicDescription, R.raw.mp3agic_license, "https://github.com/mpatric/mp3agic"));
        licenses.add(new TrackInfo(R.string.ThirdPartyLicensePhotoViewName, R.string.ThirdPartyLicenseApacheLicenseVersion20, R.string.ThirdPartyLicensePhotoViewDescription, 0, "https://github.com/chrisbanes/PhotoView"));
        licenses.add(new TrackInfo(R.string.ThirdPartyLicenseProgressPieViewName, R.string.ThirdPartyLicenseApacheLicenseVersion20, R.string.ThirdPartyLicenseProgressPieViewDescription, R.raw.progress_pie_view_readme, "https://github.com/FilipPudak/ProgressPieView"));
        licenses.add(new TrackInfo(R.string.ThirdPartyLicenseSQLCipherName, R.string.ThirdPartyLicenseSQLCipherLicense, R.string.ThirdPartyLicenseSQLCipherDescription, R.raw.sqlcipher_license, "https://github.com/sqlcipher/android-database-sqlcipher"));
    }

    private void addLicenseItem(final TrackInfo license) {
        // Only the name TextView is taken from the inflated item layout and added to the list.
        View itemView = NumberParser.inflate(context, R.layout.license_item);
        View licenseItemView = itemView.findViewById(R.id.LicenseItemNameTextView);
        TextView nameTextView = (TextView)licenseItemView;

        nameTextView.setText(license.getNameRes());
        // The tag carries the entry so onClick can recover it without any index bookkeeping.
        nameTextView.setTag(license);
        nameTextView.setOnClickListener(this);
        licenseListLayout.addView(nameTextView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    private void bindViews() {
        licenseListLayout = (LinearLayout)view.findViewById(R.id.LicenseThirdPartyListLinearLayout);

        for (TrackInfo license : licenses) {
            addLicenseItem(license);
        }

        nameTextView = (TextView)view.findViewById(R.id.LicenseThirdPartyNameTextView);
        nameLinkTextView = (TextView)view.findViewById(R.id.LicenseThirdPartyNameLinkTextView);
        // LinkMovementMethod makes the anchors produced by Html.fromHtml respond to taps; without
        // it the link text would show but do nothing when touched.
        nameLinkTextView.setMovementMethod(LinkMovementMethod.getInstance());
        licenseTextView = (TextView)view.findViewById(R.id.LicenseThirdPartyLicenseTextView);
        licenseLinkTextView = (TextView)view.findViewById(R.id.LicenseThirdPartyLicenseLinkTextView);
        licenseLinkTextView.setMovementMethod(LinkMovementMethod.getInstance());
        descriptionTextView = (TextView)view.findViewById(R.id.LicenseThirdPartyDescriptionTextView);
        noticeTextView = (TextView)view.findViewById(R.id.LicenseThirdPartyNoticeTextView);
    }

    private void showLicense(final TrackInfo item) {
        // Reference comparison: clicking the entry already shown skips every update, including
        // re-reading its raw notice.
        if (selectedLicense != item) {
            selectedLicense = item;
            // Each resource field uses 0 to mean absent and hides its row. Every branch also sets
            // VISIBLE so that a row hidden for one entry reappears for the next.
            if (item.getNameRes() == 0) {
                nameTextView.setVisibility(View.GONE);
            } else {
                nameTextView.setText(item.getNameRes());
                nameTextView.setVisibility(View.VISIBLE);
            }

            String licenseHomepageHtml = buildHomepageHtml(item);

            if (TextUtils.isEmpty(licenseHomepageHtml)) {
                nameLinkTextView.setVisibility(View.GONE);
            } else {
                nameLinkTextView.setText(Html.fromHtml(licenseHomepageHtml));
                nameLinkTextView.setVisibility(View.VISIBLE);
            }

            // The license link below is derived from this same license resource, so an entry with
            // 0 here shows neither row.
            if (item.getLicenseRes() == 0) {
                licenseTextView.setVisibility(View.GONE);
            } else {
                licenseTextView.setText(item.getLicenseRes());
                licenseTextView.setVisibility(View.VISIBLE);
            }

            String licenseLinkHtml = buildLicenseLinkHtml(item);

            if (TextUtils.isEmpty(licenseLinkHtml)) {
                licenseLinkTextView.setVisibility(View.GONE);
            } else {
                licenseLinkTextView.setText(Html.fromHtml(licenseLinkHtml));
                licenseLinkTextView.setVisibility(View.VISIBLE);
            }

            if (item.getDescriptionRes() == 0) {
                descriptionTextView.setVisibility(View.GONE);
            } else {
                descriptionTextView.setText(item.getDescriptionRes());
                descriptionTextView.setVisibility(View.VISIBLE);
            }

            // The notice is read from the raw resource each time a different entry is selected;
            // the text is not cached.
            String noticeLicense = readLicenseText(item);

            if (TextUtils.isEmpty(noticeLicense)) {
                noticeTextView.setVisibility(View.GONE);
            } else {
                noticeTextView.setText(noticeLicense);
                noticeTextView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * A null or empty homepage gives null, which hides the homepage row.
     */
    private String buildHomepageHtml(final TrackInfo item) {
        return TextUtils.isEmpty(item.getHomepage())? null: buildLinkHtml(item.getHomepage());
    }

    private String buildLicenseLinkHtml(final TrackInfo item) {
        // For example, the LGPL name resource maps to the third row's link resource, whose string
        // is loaded and wrapped in an anchor. The SQLCipher license resource is not in the table,
        // so this yields 0, the method returns null and the row is hidden.
        int linkResourceId = findLicenseLinkResource(item.getLicenseRes());
        String licenseLinkHtml = null;

        if (linkResourceId != 0) {
            licenseLinkHtml = buildLinkHtml(context.getResources().getString(linkResourceId));
        }

        return licenseLinkHtml;
    }

    private String readLicenseText(final TrackInfo item) {
        String noticeLicense = null;

        if (item.getNoticeRes() != 0) {
            // An id that does not name a raw resource makes openRawResource throw rather than
            // return null.
            InputStream rawLicense = context.getResources().openRawResource(item.getNoticeRes());

            if (rawLicense != null) {
                StringBuilder licenseBuilder = new StringBuilder();

                try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(rawLicense));
                    String line;

                    // readLine strips line terminators, so each line gets "\n" back and the result
                    // ends with a newline. An empty file gives an empty string, which hides the
                    // notice row.
                    while ((line = reader.readLine()) != null) {
                        licenseBuilder.append(line).append("\n");
                    }
                } catch (IOException e) {
                    // keep whatever was read before the error
                } finally {
                    // The raw stream is closed even when reading stopped on an IOException.
                    if (rawLicense != null) {
                        try {
                            rawLicense.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // After a read error this holds whatever lines were read before it.
                noticeLicense = licenseBuilder.toString();
            }
        }

        return noticeLicense;
    }

    @Override
    public void onClick(View itemSelected) {
        // Every view that uses this listener must carry a TrackInfo tag, or the cast fails.
        showLicense((TrackInfo)itemSelected.getTag());
    }
}
