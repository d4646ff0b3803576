/*
 * Shows a non-cancelable dialog that pages through short illustrated tours. Each tour is a
 * Sequence of segments, and each segment has an image, an optional title and an optional
 * description. show() builds the tour list and wires the views, then either walks through the
 * pending tours in order (tour mode 0) or shows a list the user picks from (tour mode 1). A tour
 * is pending while Settings2 holds true under its label; ticking the checkbox before Close stores
 * false there. The pager, the indicator dots and the Prev/Next buttons all follow the shared
 * currentTour and currentPage fields, which showTour resets and onPageSelected keeps in step.
 */
package com.privilia.mobile.android.zerodrive.tour;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.privilia.mobile.android.zerodrive.R;
import com.privilia.mobile.android.zerodrive.data.database.Settings2;
import com.privilia.mobile.android.zerodrive.data.Sequence;
import com.privilia.mobile.android.zerodrive.util.StorageUtils;

import java.util.ArrayList;

public class TourDialog implements DialogInterface.OnCancelListener, ViewPager.OnPageChangeListener, View.OnClickListener, AdapterView.OnItemClickListener
{
    private Context context;
    private AlertDialog dialog;
    private View contentView;
    /**
     * The tour whose segments the pager shows; while it is null the pager is empty and Prev/Next
     * stay hidden.
     */
    private Sequence currentTour;
    // 0 shows the list of tours, 1 shows the pages of the current tour
    private int viewMode = 0;
    /**
     * Index of the selected segment, copied from the ViewPager in onPageSelected and used to
     * colour the dots and enable Prev/Next.
     */
    private int currentPage = 0;
    /**
     * When true, buildTours leaves out the window tour in either tour mode.
     */
    private boolean forceShow;
    // 0 walks through the pending tours one after another, 1 lets the user pick from all tours
    private int tourMode = 0;
    private TextView titleText;
    private LinearLayout contentLayout;
    private ViewPager viewPager;
    private LinearLayout pageStatusLayout;
    private TourPagerAdapter pagerAdapter;
    private TourListAdapter itemListAdapter;
    /**
     * Filled once by buildTours; both adapters and findNextTour read it, and list positions index
     * it directly.
     */
    private ArrayList<Sequence> tours = new ArrayList();
    private CheckBox understandCheckBox;
    private ListView itemListView;
    private Button prevButton;
    private Button nextButton;
    private Button closeButton;

    public TourDialog(Context context)
    {
        this.context = context;
    }

    /**
     * Makes the given tour current and resets the view to its first segment; a null tour is
     * ignored. The dots must be rebuilt before updatePageIndicators, which reads one child per
     * segment, and the pager must be notified so it calls getCount and instantiateItem again for
     * the new tour. The checkbox is shown unticked only while the tour is still pending, so a tour
     * already cleared is shown without it when reopened from the list.
     */
    private void showTour(Sequence tour)
    {
        if (tour != null)
        {
            this.currentTour = tour;
            this.titleText.setText(tour.getTotal());
            this.currentPage = 0;
            buildPageIndicators();
            updatePageIndicators();
            this.pagerAdapter.notifyDataSetChanged();
            this.currentPage = 0;
            this.viewPager.setCurrentItem(this.currentPage);
            updateNavButtons();
            if (Settings2.isBooleanDefaultTrue(this.context, this.currentTour.getLabel()))
            {
                this.understandCheckBox.setChecked(false);
                this.understandCheckBox.setVisibility(View.VISIBLE);
            }
            else
                this.understandCheckBox.setVisibility(View.INVISIBLE);
        }
    }

    private void createDialog()
    {
        this.dialog = new android.app.AlertDialog.Builder(this.context).create();
        // Feature 1 is Window.FEATURE_NO_TITLE, so the window has no system title bar and
        // titleText acts as the title; it has to be requested before the dialog shows its content.
        this.dialog.requestWindowFeature(1);
        // The adapters are created here because bindViews attaches them, so createDialog must run
        // before bindViews.
        this.pagerAdapter = new TourPagerAdapter();
        this.itemListAdapter = new TourListAdapter();
    }

    /**
     * Appends up to three tours to tours in a fixed order: window, title, search. In tour mode 1
     * each is added whatever its flag; in mode 0 only the pending ones are added, so the list
     * order is also the order of the walk-through.
     */
    private void buildTours()
    {
        Sequence sequence;
        // The window tour is the only one forceShow can exclude; with forceShow false it is added
        // in mode 1 or while its flag is true.
        if ((!this.forceShow) && ((this.tourMode == 1) || (Settings2.isBooleanDefaultTrue(this.context, "TourWindow550"))))
        {
            sequence = new Sequence();
            // The key string passed to setup is the same flag checked just above and cleared in
            // handleCloseClick, so the two strings must stay identical.
            sequence.setup(0, R.string.TourWindowV550_Title, "TourWindow550");
            sequence.addSegment(R.drawable.tour_window_1_1_384, R.string.TourWindowV550_Title1, R.string.TourWindowV550_Desc1);
            // The last argument reaches instantiateItem through getSegmentWeight, which places the
            // description: 2 here puts it at the bottom, and 0 on the following segments puts it
            // at the top.
            sequence.addWeightedSegment(R.drawable.tour_window_1_2_384, R.string.TourWindowV550_Title2, R.string.TourWindowV550_Desc2, 2);
            sequence.addWeightedSegment(R.drawable.tour_window_1_3_384, R.string.TourWindowV550_Title3, R.string.TourWindowV550_Desc3, 0);
            sequence.addWeightedSegment(R.drawable.tour_window_1_4_384, R.string.TourWindowV550_Title4, R.string.TourWindowV550_Desc4, 0);
            sequence.addWeightedSegment(R.drawable.tour_window_1_5_384, R.string.TourWindowV550_Title5, R.string.TourWindowV550_Desc5, 0);
            this.tours.add(sequence);
        }
        if ((this.tourMode == 1) || (Settings2.isBooleanDefaultTrue(this.context, "TourTitle550")))
        {
            sequence = new Sequence();
            sequence.setup(1, R.string.TourTitleV550_Title, "TourTitle550");
            sequence.addSegment(R.drawable.tour_title_2_1_384, R.string.TourTitleV550_Title1, R.string.TourTitleV550_Desc1);
            sequence.addSegment(R.drawable.tour_title_2_2_384, R.string.TourTitleV550_Title2, R.string.TourTitleV550_Desc2);
            sequence.addSegment(R.drawable.tour_title_2_3_384, R.string.TourTitleV550_Title3, R.string.TourTitleV550_Desc3);
            sequence.addSegment(R.drawable.tour_title_2_4_384, R.string.TourTitleV550_Title4, R.string.TourTitleV550_Desc4);
            sequence.addSegment(R.drawable.tour_title_2_5_384, R.string.TourTitleV550_Title5, R.string.TourTitleV550_Desc5);
            sequence.addSegment(R.drawable.tour_title_2_6_384, R.string.TourTitleV550_Title6, R.string.TourTitleV550_Desc6);
            sequence.addSegment(R.drawable.tour_title_2_7_384, R.string.TourTitleV550_Title7, R.string.TourTitleV550_Desc7);
            sequence.addSegment(R.drawable.tour_title_2_8_384, R.string.TourTitleV550_Title8, R.string.TourTitleV550_Desc8);
            this.tours.add(sequence);
        }
        if ((this.tourMode == 1) || (Settings2.isBooleanDefaultTrue(this.context, "TourSearch550")))
        {
            sequence = new Sequence();
            sequence.setup(2, R.string.TourSearchV550_Title, "TourSearch550");
            sequence.addSegment(R.drawable.tour_search_1_1_384, R.string.TourSearchV550_Title1, R.string.TourSearchV550_Desc1);
            sequence.addSegment(R.drawable.tour_search_1_2_384, R.string.TourSearchV550_Title2, R.string.TourSearchV550_Desc2);
            sequence.addSegment(R.drawable.tour_search_1_3_384, R.string.TourSearchV550_Title3, R.string.TourSearchV550_Desc3);
            sequence.addSegment(R.drawable.tour_search_1_4_384, R.string.TourSearchV550_Title4, R.string.TourSearchV550_Desc4);
            sequence.addSegment(R.drawable.tour_search_1_5_384, R.string.TourSearchV550_Title5, R.string.TourSearchV550_Desc5);
            sequence.addSegment(R.drawable.tour_search_1_6_384, R.string.TourSearchV550_Title6, R.string.TourSearchV550_Desc6);
            this.tours.add(sequence);
        }
    }

    private void bindViews()
    {
        // Inflates the dialog layout and caches its views; the list and the pager get the adapters
        // that createDialog made.
        this.contentView = StorageUtils.inflate(this.context, R.layout.tour_dialog);
        this.itemListView = ((ListView)this.contentView.findViewById(R.id.TourDialogItemListView));
        this.itemListView.setAdapter(this.itemListAdapter);
        this.contentLayout = ((LinearLayout)this.contentView.findViewById(R.id.TourDialogContentLinearLayout));
        this.viewPager = ((ViewPager)this.contentView.findViewById(R.id.TourDialogContentViewPager));
        this.viewPager.setAdapter(this.pagerAdapter);
        this.pageStatusLayout = ((LinearLayout)this.contentView.findViewById(R.id.TourDialogContentPageStatusLinearLayout));
        this.titleText = ((TextView)this.contentView.findViewById(R.id.TourDialogTitleTextView));
        this.understandCheckBox = ((CheckBox)this.contentView.findViewById(R.id.TourDialogContentUnderstandCheckBox));
        this.prevButton = ((Button)this.contentView.findViewById(R.id.TourDialogPrevButton));
        this.nextButton = ((Button)this.contentView.findViewById(R.id.TourDialogNextButton));
        this.closeButton = ((Button)this.contentView.findViewById(R.id.TourDialogCloseButton));
    }

    private void bindListeners()
    {
        // The dialog object handles every event itself, so these calls need the views found in
        // bindViews.
        this.itemListView.setOnItemClickListener(this);
        this.viewPager.setOnPageChangeListener(this);
        this.prevButton.setOnClickListener(this);
        this.nextButton.setOnClickListener(this);
        this.closeButton.setOnClickListener(this);
    }

    /**
     * Replaces the dots with one ImageView per segment, so child i of pageStatusLayout stands for
     * page i; onClick relies on this to map a tapped dot back to its page through indexOfChild.
     */
    private void buildPageIndicators()
    {
        this.pageStatusLayout.removeAllViews();
        for (int i = 0; i < this.currentTour.getSegmentCount(); i++)
        {
            ImageView indicator = new ImageView(this.context);
            indicator.setPadding(2, 1, 1, 1);
            indicator.setOnClickListener(this);
            this.pageStatusLayout.addView(indicator);
        }
    }

    /**
     * Colours dot currentPage green and the rest grey; buildPageIndicators must already have run
     * for the current tour so that every index has a child.
     */
    private void updatePageIndicators()
    {
        for (int i = 0; i < this.currentTour.getSegmentCount(); i++)
        {
            ImageView indicator = (ImageView)this.pageStatusLayout.getChildAt(i);
            if (i == this.currentPage)
                indicator.setImageResource(R.drawable.circle_green_16dp);
            else
                indicator.setImageResource(R.drawable.circle_grey_16dp);
        }
    }

    /**
     * List mode hides the pager area and sets the list title; page mode leaves the title to
     * showTour.
     */
    private void updateViewMode()
    {
        if (this.viewMode == 0)
        {
            this.itemListView.setVisibility(View.VISIBLE);
            this.contentLayout.setVisibility(View.GONE);
            this.titleText.setText(R.string.ChoiceTour);
        }
        else
        {
            this.itemListView.setVisibility(View.GONE);
            this.contentLayout.setVisibility(View.VISIBLE);
        }
    }

    private void updateNavButtons()
    {
        updatePrevButton();
        updateNextButton();
    }

    private void updatePrevButton()
    {
        // Prev is hidden in list mode or when no tour is set; otherwise it is shown and disabled
        // on the first segment, as isFirst reports.
        if ((this.viewMode == 0) || (this.currentTour == null))
            this.prevButton.setVisibility(View.GONE);
        else
        {
            this.prevButton.setVisibility(View.VISIBLE);
            this.prevButton.setEnabled(!this.currentTour.isFirst(this.currentPage));
        }
    }

    private void updateNextButton()
    {
        // Same rule as Prev, but disabled on the last segment; from there the user moves on with
        // Close.
        if ((this.viewMode == 0) || (this.currentTour == null))
            this.nextButton.setVisibility(View.GONE);
        else
        {
            this.nextButton.setVisibility(View.VISIBLE);
            this.nextButton.setEnabled(!this.currentTour.isLast(this.currentPage));
        }
    }

    /**
     * Used in tour mode 0; when no pending tour remains after the current one, the dialog closes.
     */
    private void showNextTour()
    {
        Sequence nextTour = findNextTour();
        if (nextTour == null)
            dismiss();
        else
            showTour(nextTour);
    }

    // Returns the first tour after the current one that is still pending, or null
    private Sequence findNextTour()
    {
        int i;
        // The scan starts after the current tour, so a tour closed without ticking is not offered
        // again in this pass. For example, with tours [window, title, search], window current and
        // title already cleared, the loop skips title and returns search.
        if (this.currentTour == null)
            i = 0;
        else
            i = this.tours.indexOf(this.currentTour) + 1;
        int j = this.tours.size();
        while (i < j)
        {
            Sequence sequence = this.tours.get(i);
            if (Settings2.isBooleanDefaultTrue(this.context, sequence.getLabel()))
                return sequence;
            i++;
        }
        return null;
    }

    /**
     * Stores the checkbox choice before moving on, so findNextTour, which rereads the flags,
     * already sees it. In tour mode 1 Close returns to the list instead of closing, and the list
     * still holds every tour built.
     */
    private void handleCloseClick()
    {
        if (this.viewMode == 0)
        {
            dismiss();
        }
        else if (this.viewMode == 1)
        {
            if (this.understandCheckBox.isChecked())
                Settings2.setBoolean(this.context, this.currentTour.getLabel(), false);
            if (this.tourMode == 0)
            {
                showNextTour();
            }
            else
            {
                this.viewMode = 0;
                updateViewMode();
                updateNavButtons();
            }
        }
    }

    public void dismiss()
    {
        this.dialog.dismiss();
    }

    @Override
    public void onPageSelected(int position)
    {
        // Fires for swipes and for setCurrentItem calls from the buttons and dots, so this is the
        // one place where currentPage follows the pager.
        this.currentPage = position;
        updateNavButtons();
        updatePageIndicators();
    }

    @Override
    public void onPageScrollStateChanged(int state)
    {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {
    }

    @Override
    public void onCancel(DialogInterface dialogInterface)
    {
    }

    @Override
    public void onClick(View view)
    {
        // Button ids are checked first; any other ImageView is taken as a dot, since the dots get
        // no id and are the only other views with this click listener.
        int i = view.getId();
        if (i == this.prevButton.getId())
            this.viewPager.setCurrentItem(this.viewPager.getCurrentItem() - 1);
        else if (i == this.nextButton.getId())
            this.viewPager.setCurrentItem(this.viewPager.getCurrentItem() + 1);
        else if (i == this.closeButton.getId())
            handleCloseClick();
        else if ((view instanceof ImageView))
        {
            int j = this.pageStatusLayout.indexOfChild(view);
            if (j != this.currentPage)
                this.viewPager.setCurrentItem(j);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // List positions match indexes in tours because TourListAdapter reads the same list; page
        // mode is set before showTour so the updateNavButtons call inside it shows Prev and Next.
        Sequence sequence = this.tours.get(position);
        this.viewMode = 1;
        updateViewMode();
        showTour(sequence);
    }

    /**
     * Tour mode 0 runs the pending tours in sequence, and 1 opens the list. The order matters: the
     * adapters exist before bindViews attaches them, the tours exist before the list and
     * showNextTour read them, and the dialog is shown before the first tour is set up. In mode 0
     * with no pending tour, showNextTour dismisses the dialog at once.
     */
    public void show(int tourMode, boolean forceShow)
    {
        this.tourMode = tourMode;
        this.forceShow = forceShow;
        createDialog();
        buildTours();
        bindViews();
        bindListeners();
        this.dialog.setView(this.contentView);
        // Back presses and outside taps do not close the dialog, so it closes through Close or a
        // call to dismiss.
        this.dialog.setCancelable(false);
        this.dialog.show();
        if (tourMode == 0)
        {
            this.viewMode = 1;
            showNextTour();
        }
        else
        {
            this.viewMode = 0;
        }
        // Applies viewMode to the views in both modes; in list mode the following call hides Prev
        // and Next.
        updateViewMode();
        updateNavButtons();
    }

    /**
     * Kept on each row through setTag, so a recycled row skips findViewById.
     */
    class ItemHolder
    {
        TextView nameView;
    }

    class TourListAdapter extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            return TourDialog.this.tours.size();
        }

        @Override
        public Object getItem(int position)
        {
            return TourDialog.this.tours.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            // Ids carry no meaning here; onItemClick works from the position alone.
            return 0L;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            TourDialog.ItemHolder holder;
            if (convertView == null)
            {
                convertView = StorageUtils.inflate(TourDialog.this.context, R.layout.tour_dialog_list_item);
                holder = new TourDialog.ItemHolder();
                holder.nameView = ((TextView)convertView.findViewById(R.id.TourDialogListItemNameTextView));
                convertView.setTag(holder);
            }
            else
            {
                holder = (TourDialog.ItemHolder)convertView.getTag();
            }
            Sequence sequence = (Sequence)TourDialog.this.tours.get(position);
            // Each row shows the same getTotal value that showTour puts in the title.
            holder.nameView.setText(sequence.getTotal());
            return convertView;
        }
    }

    /**
     * Pages come from currentTour, so the pager has no pages until a tour is shown.
     */
    class TourPagerAdapter extends PagerAdapter
    {
        @Override
        public int getCount()
        {
            if (TourDialog.this.currentTour == null)
                return 0;
            return TourDialog.this.currentTour.getSegmentCount();
        }

        @Override
        public int getItemPosition(Object object)
        {
            // Returning POSITION_NONE makes notifyDataSetChanged drop and rebuild every page;
            // without it, switching tours would keep the old tour's pages at positions that still
            // exist.
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            View view = StorageUtils.inflate(TourDialog.this.context, R.layout.tour_dialog_content_item);
            ImageView photoView = (ImageView)view.findViewById(R.id.TourDialogContentItemPhotoImageView);
            TextView titleView = (TextView)view.findViewById(R.id.TourDialogContentItemTitleTextView);
            LinearLayout descLayout = (LinearLayout)view.findViewById(R.id.TourDialogContentItemDescLinearLayout);
            TextView topDescText = (TextView)view.findViewById(R.id.TourDialogContentItemTopDescTextView);
            TextView middleDescText = (TextView)view.findViewById(R.id.TourDialogContentItemMiddleDescTextView);
            TextView bottomDescText = (TextView)view.findViewById(R.id.TourDialogContentItemBottomDescTextView);
            // The segment getters are used as follows: getSegmentStart gives the image,
            // getSegmentEnd the title, getSegmentGap the description and getSegmentWeight its
            // place.
            int photoResId = TourDialog.this.currentTour.getSegmentStart(position);
            int descLoc = TourDialog.this.currentTour.getSegmentWeight(position);
            int titleResId = TourDialog.this.currentTour.getSegmentEnd(position);
            int descResId = TourDialog.this.currentTour.getSegmentGap(position);
            photoView.setImageResource(photoResId);
            // A zero resource id means the segment has no title; the same test below hides the
            // description block.
            if (titleResId == 0)
            {
                titleView.setVisibility(View.GONE);
            }
            else
            {
                titleView.setText(titleResId);
                titleView.setVisibility(View.VISIBLE);
            }
            if (descResId == 0)
            {
                descLayout.setVisibility(View.GONE);
            }
            else
            {
                // 0 places the description at the top, 1 in the middle, anything else at the bottom
                if (descLoc == 0)
                {
                    topDescText.setText(descResId);
                    topDescText.setVisibility(View.VISIBLE);
                    middleDescText.setVisibility(View.GONE);
                    bottomDescText.setVisibility(View.GONE);
                }
                else if (descLoc == 1)
                {
                    middleDescText.setText(descResId);
                    topDescText.setVisibility(View.GONE);
                    middleDescText.setVisibility(View.VISIBLE);
                    bottomDescText.setVisibility(View.GONE);
                }
                else
                {
                    bottomDescText.setText(descResId);
                    topDescText.setVisibility(View.GONE);
                    middleDescText.setVisibility(View.GONE);
                    bottomDescText.setVisibility(View.VISIBLE);
                }
                descLayout.setVisibility(View.VISIBLE);
            }
            // The page view itself is added and returned, because isViewFromObject compares by
            // identity and destroyItem removes that same object.
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            container.removeView((View)object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object)
        {
            return view == object;
        }
    }
}
