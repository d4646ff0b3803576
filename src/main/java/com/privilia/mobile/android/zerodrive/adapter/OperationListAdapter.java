/*
 * Keeps an in-memory list of OperationData and renders each entry as a row with a progress pie,
 * sizes, timing text and source and target icons, chosen from the entry's status and result code.
 * getView does most of the work: it resets the recycled row, picks visuals in a switch on status,
 * then fills the source and target strips through bindOperationIcon, while bindFileCount shows or
 * hides the folder counter. The query, count and removal helpers scan the same list by status and
 * treat 4 as completed. Clicking a row's expand icon reaches the registered OnExpandListener with
 * the OperationData tagged on that icon.
 */
package com.privilia.mobile.android.zerodrive.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.privilia.mobile.android.zerodrive.R;
import com.privilia.mobile.android.zerodrive.data.Drive;
import com.privilia.mobile.android.zerodrive.data.DriveFile;
import com.privilia.mobile.android.zerodrive.data.OperationData;
import com.privilia.mobile.android.zerodrive.util.StorageUtils;
import com.filippudak.progresspieview.ProgressPieView;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Lists operations and maps each one's status (1 to 5) and operation type (1, 4, 5) to row
 * visuals. Status 4 is counted as completed.
 */
public class OperationListAdapter extends BaseAdapter implements android.view.View.OnClickListener{
	private Context context;
	/**
	 * Changed by addItems, clear, removeSelected and removeCompleted. None of them notifies
	 * observers, so the caller must call notifyDataSetChanged after changing the list.
	 */
	private ArrayList<OperationData> items = new ArrayList<OperationData>();
	/**
	 * May be null, in which case notifyExpand drops the event.
	 */
	private OnExpandListener listener;

	/**
	 * Read once in the constructor. The two default colors are restored on every bind, and the two
	 * error colors are applied only for status 5.
	 */
	private int defaultBackgroundColor;
	private int defaultStrokeColor;
	private int errorBackgroundColor;
	private int errorStrokeColor;

	/**
	 * Widget references looked up once per inflated row and reused while the view is recycled.
	 */
	class ViewHolder {
		ProgressBar progressBar;
		ProgressPieView progressPieView;
		ImageView folderImage;
		TextView nameText;
		TextView completedSizeText;
		TextView sizeOfText;
		TextView totalSizeText;
		TextView remainText;
		ImageView expandImage;
		LinearLayout sourceLayout;
		LinearLayout targetLayout;
		LinearLayout folderOperationLayout;
		ProgressPieView folderOperationProgressPieView;
		ImageView folderOperationStatusImage;
		TextView folderOperationSubPathText;
		TextView folderOperationMessageText;
		TextView folderOperationCountText;
	}

	/**
	 * Constructor
	 * @param context
	 */
	public OperationListAdapter(Context context) {
		this.context = context;
		defaultBackgroundColor = context.getResources().getColor(R.color.default_background_color);
		defaultStrokeColor = context.getResources().getColor(R.color.default_stroke_color);
		errorBackgroundColor = context.getResources().getColor(R.color.ProgressPieViewErrorBackgroundColor);
		errorStrokeColor = context.getResources().getColor(R.color.ProgressPieViewErrorStrokeColor);
	}

	public void setListener(OnExpandListener listener) {
		this.listener = listener;
	}

	/**
	 * add operation data to list
	 * @param items
	 */
	public void addItems(ArrayList<OperationData> items) {
		// Appends without checking for duplicates, so adding the same batch twice lists each
		// operation twice.
		this.items.addAll(items);
	}

	/**
	 * clear all items
	 */
	public void clear() {
		this.items.clear();
	}

	/**
	 * Determines if one or more files are not completed
	 */
	public boolean hasUnfinished() {
		// Returns false on an empty list. Any status other than 4 counts as unfinished.
		boolean unfinished = false;
		for (OperationData data : items) {
			if (data.getStatus() != 4) {
				unfinished = true;
				break;
			}
		}
		return unfinished;
	}

	/**
	 * Determines if one or more files are waiting (status 2)
	 */
	public boolean hasWaiting() {
		boolean waiting = false;
		for (OperationData data : items) {
			if (data.getStatus() == 2) {
				waiting = true;
				break;
			}
		}
		return waiting;
	}

	/**
	 * Determines if one or more files are stopped (status 1)
	 */
	public boolean hasStopped() {
		boolean stopped = false;
		for (OperationData data : items) {
			if (data.getStatus() == 1) {
				stopped = true;
				break;
			}
		}
		return stopped;
	}

	/**
	 * Determines if one or more files are in active state
	 */
	public boolean hasActive() {
		// Status 3 is the state that getView draws with live progress, size and timing text.
		boolean active = false;
		for (OperationData data : items) {
			if (data.getStatus() == 3) {
				active = true;
				break;
			}
		}
		return active;
	}
	
	/**
	 * Find operation data by operation id
	 * 
	 * @param interest
	 */
	public OperationData findById(long interest) {
		// Linear scan that returns the first entry with that id, or null when none matches or the
		// list is empty.
		for (OperationData data : items) {
			if (data.getOperationId() == interest) {
				return data;
			}
		}
		return null;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so rows can be told apart only by position.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		View view;
		// Listeners and fixed pie settings such as white text and a maximum of 100 are applied
		// only at inflation, and recycled views keep them.
		if (convertView == null) {
			view = StorageUtils.inflate(context,
					R.layout.drive_file_operation_item);
			holder = new ViewHolder();
			holder.progressBar = (ProgressBar) view
					.findViewById(R.id.DriveFileOpreationItemProgressBar);
			holder.progressPieView = (ProgressPieView) view
					.findViewById(R.id.DriveFileOpreationItemProgressPieView);
			holder.folderImage = (ImageView) view
					.findViewById(R.id.DriveFileOpreationItemFolderImageView);
			holder.nameText = (TextView) view
					.findViewById(R.id.DriveFileOpreationItemNameTextView);
			holder.sizeOfText = (TextView) view
					.findViewById(R.id.DriveFileOpreationItemSizeOfTextView);
			holder.completedSizeText = (TextView) view
					.findViewById(R.id.DriveFileOpreationItemCompletedSizeTextView);
			holder.totalSizeText = (TextView) view
					.findViewById(R.id.DriveFileOpreationItemTotalSizeTextView);
			holder.remainText = (TextView) view
					.findViewById(R.id.DriveFileOpreationItemRemainTextView);
			holder.expandImage = (ImageView) view
					.findViewById(R.id.DriveFileOpreationItemExpendImageView);
			holder.sourceLayout = (LinearLayout) view
					.findViewById(R.id.DriveFileOpreationItemSourceLinearLayout);
			holder.targetLayout = (LinearLayout) view
					.findViewById(R.id.DriveFileOpreationItemTargetLinearLayout);
			holder.progressPieView.setShowText(true);
			holder.progressPieView.setTextColor(Color.WHITE);
			holder.progressPieView.setMax(100);
			holder.expandImage.setOnClickListener(this);
			
			holder.folderOperationLayout = (LinearLayout)view.findViewById(R.id.DriveFileOpreationItemFolderOperationLinearLayout);
			holder.folderOperationProgressPieView = (ProgressPieView) view
					.findViewById(R.id.DriveFileOpreationItemFolderOperationCurrentProgressPieView);
			holder.folderOperationStatusImage = (ImageView) view
					.findViewById(R.id.DriveFileOpreationItemFolderOperationStatusImageView);
			holder.folderOperationSubPathText = (TextView) view
					.findViewById(R.id.DriveFileOpreationItemFolderOperationSubPathTextView);
			holder.folderOperationMessageText = (TextView) view
					.findViewById(R.id.DriveFileOpreationItemFolderOperationMessageTextView);
			holder.folderOperationCountText = (TextView)view
					.findViewById(R.id.DriveFileOpreationItemFolderOperationCountTextView);
			holder.folderOperationProgressPieView.setShowText(true);
			holder.folderOperationProgressPieView.setTextColor(Color.WHITE);
			holder.folderOperationProgressPieView.setBackgroundColor(defaultBackgroundColor);
			holder.folderOperationProgressPieView.setMax(100);

			view.setTag(holder);
		} else {
			view = convertView;
			holder = (ViewHolder) view.getTag();
		}

		OperationData data = items.get(position);
		long totalSize = 0;

		// Set on every bind because a recycled row might still show another operation's selected
		// background.
		if (data.isSelected()) {
			view.setBackgroundResource(R.drawable.background_operation_item_selected);
		} else {
			view.setBackgroundResource(R.drawable.background_operation_item);
		}

		holder.nameText.setText(data.getMessage());

		// Files take their own size and folders the total of their contents, which SyncTask2 keeps
		// in elapsedMillis. A size of zero hides the total size text here.
		if (data.getSourceFile().isPinned() == false) {
			holder.folderImage.setVisibility(View.GONE);
			totalSize = data.getLastUpdate();
		} else {
			holder.folderImage.setVisibility(View.VISIBLE);
			totalSize = data.getElapsedMillis();
		}

		if (totalSize == 0) {
			holder.totalSizeText.setVisibility(View.GONE);
		} else {
			holder.totalSizeText.setText(StorageUtils.formatSize(totalSize));
			holder.totalSizeText.setVisibility(View.VISIBLE);
		}

		// Rows are recycled, so every bind resets visibility and pie colors before the status
		// switch. Without this reset, the error colors from case 5 or a hidden bar would carry
		// over to other rows.
		holder.completedSizeText.setVisibility(View.GONE);
		holder.sizeOfText.setVisibility(View.GONE);
		holder.progressBar.setVisibility(View.GONE);
		holder.progressPieView.setVisibility(View.VISIBLE);
		holder.progressPieView.setBackgroundColor(defaultBackgroundColor);
		holder.progressPieView.setStrokeColor(defaultStrokeColor);
		holder.expandImage.setTag(data);
		holder.expandImage.setVisibility(View.VISIBLE);
		holder.remainText.setVisibility(View.GONE);

		holder.folderOperationLayout.setVisibility(View.GONE);
		// Passing false hides the counter. Only the status 3 branch below can show it again.
		bindFileCount(holder.folderOperationCountText, data, false);
		// Set only in the status 3 branch. It feeds the completed size text and the speed figure
		// there.
		long currentSize = 0;

		switch (data.getStatus()) {
		case 2:
			holder.progressPieView.setText(">");
			holder.progressPieView.setProgress(0);

			break;
		case 1:
			holder.progressPieView.setText("||");
			holder.progressPieView.setProgress(0);

			break;
		case 3: {
			float percent = -1;

			// A positive total count marks a folder operation. Its progress adds the share done of
			// the current file to the bytes already copied.
			if ((data.getTotalCount() > 0)) {
				// SyncTask2 keeps the size of the file being copied in startTime.
				long folderFileSize = data.getStartTime();
				float filePercent = data.getProgress();

				// Example: startTime 2,000,000, progress 50 and bytesCopied 3,000,000 give
				// 1,000,000 + 3,000,000 = 4,000,000. With elapsedMillis at 8,000,000 the percent
				// is 50.
				currentSize = (long) (folderFileSize * filePercent) / 100
						+ data.getBytesCopied();

				// Negative results, such as those from a negative progress value, are clamped to
				// 0.
				if (currentSize < 0)
					currentSize = 0;

				percent = currentSize * 100.0F / data.getElapsedMillis();

				switch (data.getStatus()) {
				case 0:
					holder.folderOperationLayout.setVisibility(View.GONE);
					break;
				case 1:
					holder.folderOperationLayout.setVisibility(View.VISIBLE);
					holder.folderOperationStatusImage
							.setImageResource(R.drawable.ic_info_white_48dp);
					holder.folderOperationStatusImage.setVisibility(View.VISIBLE);
					holder.folderOperationProgressPieView.setVisibility(View.GONE);
					holder.folderOperationSubPathText.setVisibility(View.GONE);
					holder.folderOperationMessageText.setText(R.string.GetFileList);
					holder.folderOperationMessageText.setVisibility(View.VISIBLE);
					break;
				case 2:
					holder.folderOperationLayout.setVisibility(View.VISIBLE);
					holder.folderOperationStatusImage
							.setImageResource(R.drawable.ic_create_new_folder_white_48dp);
					holder.folderOperationStatusImage.setVisibility(View.VISIBLE);
					holder.folderOperationProgressPieView.setVisibility(View.GONE);
					holder.folderOperationSubPathText.setVisibility(View.VISIBLE);
					holder.folderOperationSubPathText.setText(data.getPath());
					holder.folderOperationMessageText.setVisibility(View.VISIBLE);
					holder.folderOperationMessageText.setText(data.getMessage());
					bindFileCount(holder.folderOperationCountText, data, true);
					break;
				case 3:
					holder.folderOperationLayout.setVisibility(View.VISIBLE);
					holder.folderOperationStatusImage.setVisibility(View.GONE);
					holder.folderOperationProgressPieView.setVisibility(View.VISIBLE);
					holder.folderOperationCountText.setVisibility(View.VISIBLE);
					holder.folderOperationSubPathText.setVisibility(View.VISIBLE);
					holder.folderOperationSubPathText.setText(data.getPath());
					holder.folderOperationMessageText.setVisibility(View.VISIBLE);
					holder.folderOperationMessageText.setText(data.getMessage());

					// progress of the file currently being processed
					float fPercent = filePercent;

					// A negative progress is shown as 0%. The cast truncates, so 99.9 shows as
					// 99%.
					if (filePercent < 0) {
						fPercent = 0;
					}

					holder.folderOperationProgressPieView.setProgress((int) fPercent);
					holder.folderOperationProgressPieView.setText(String.format("%d%%", (int) fPercent));
					bindFileCount(holder.folderOperationCountText, data, true);
					break;
				case 4:
					holder.folderOperationStatusImage.setVisibility(View.GONE);
					holder.folderOperationProgressPieView.setVisibility(View.GONE);
					holder.folderOperationSubPathText.setVisibility(View.GONE);
					holder.folderOperationMessageText.setVisibility(View.GONE);
					break;
				default:
					break;
				}
			} else {
				// Single operations scale lastUpdate by the progress percentage. For example,
				// 10,000,000 at 25 gives 2,500,000.
				currentSize = (long) (data.getLastUpdate() * data.getProgress() / 100);

				if (currentSize < 0)
					currentSize = 0;

				percent = data.getProgress();
			}

			// Set only for result codes 4 and 5, from the source drive's canCopy or canMove, and
			// only when both the source drive and the source file are present.
			boolean isDownloading = false;

			if (data.getResultCode() == 4) {
				DriveFile driveFile = data.getSourceFile();
				Drive drive = data.getSourceDrive();

				if (drive != null && driveFile != null) {
					isDownloading = drive.canCopy();
				}
			} else if (data.getResultCode() == 5) {
				DriveFile driveFile = data.getSourceFile();
				Drive drive = data.getSourceDrive();

				if (drive != null && driveFile != null) {
					isDownloading = drive.canMove();
				}
			}

			// A percent of exactly -1, which a progress of -1 produces, or a true isDownloading
			// replaces the pie with the ProgressBar and skips the size text.
			if (percent == -1 || isDownloading == true) {
				holder.progressBar.setVisibility(View.VISIBLE);
				holder.progressPieView.setVisibility(View.GONE);
			} else {
				holder.progressPieView.setProgress((int) percent);
				holder.progressPieView.setText(String.format("%d%%", (int) percent));

				// The completed size and the "of" text appear only for result codes 4 and 5.
				if (data.getResultCode() == 4
						|| data.getResultCode() == 5) {
					String size = StorageUtils.formatSize(currentSize);
					holder.completedSizeText.setVisibility(View.VISIBLE);
					holder.sizeOfText.setVisibility(View.VISIBLE);
					holder.completedSizeText.setText(size);
				}
			}

			// Single operations measure time from startTime. The folder case below replaces this
			// value.
			long elapsedTime = System.currentTimeMillis()
					- data.getStartTime();

			// Folder operations count from the start SyncTask2 keeps in totalBytes and add the
			// time of earlier runs, kept in endTime.
			if ((data.getTotalCount() > 0)) {
				elapsedTime = System.currentTimeMillis() - data.getTotalBytes() + data.getEndTime();
			}

			// Scales the elapsed time up to 100%. For example, 30,000 ms at 25 percent gives
			// 120,000 ms, which formatMillis turns into the text in parentheses.
			if (percent > 0) {
				long remainTime = (long) (elapsedTime * 100 / percent);

				// bps first holds whole elapsed seconds and is then replaced by bytes per second.
				// For example, 4,500 ms gives 4 s, and 8,000,000 bytes over that gives 2,000,000.
				// Below one second no speed is shown, which also avoids dividing by zero.
				long bps = elapsedTime / 1000;

				String strSpeed = "";

				if (bps > 0) {
					bps = currentSize / bps;
					strSpeed = StorageUtils.formatSizeShort(bps);
					strSpeed = String.format(Locale.US, "%s/s", strSpeed);
				}

				String strElapsed = StorageUtils
						.formatDuration((int) (elapsedTime / 1000));
				String strRemain = StorageUtils.formatMillis(remainTime);

				holder.remainText.setText(String.format("%s (%s) %s",
						strElapsed, strRemain, strSpeed));
				holder.remainText.setVisibility(View.VISIBLE);
			} else {
				// At a percent of 0 or below only the elapsed time is shown, because no projection
				// can be scaled from it.
				String strElapsed = StorageUtils
						.formatDuration((int) (elapsedTime / 1000));
				holder.remainText.setText(String.format("%s", strElapsed));
				holder.remainText.setVisibility(View.VISIBLE);
			}

			break;
		}
		case 4: {
			// Completed rows hide the expand icon, so they cannot be expanded, and show a full
			// pie.
			holder.expandImage.setVisibility(View.GONE);
			holder.progressPieView.setProgress(100);
			holder.progressPieView.setText("V");

			// The timing summary is computed once and cached in resultMessage. Later binds find it
			// non-null and reuse it, so the shown time stops growing after completion.
			if ((data.getResultCode() == 5 || data
					.getResultCode() == 4)
					&& data.getResultMessage() == null) {
				long elapsedTime = 0;

				// For folder operations the time of their runs, kept in endTime, is used as is. For
				// single files it is measured from the start time.
				if ((data.getTotalCount() > 0)) {
					elapsedTime = data.getEndTime();
				} else {
					elapsedTime = System.currentTimeMillis()
							- data.getStartTime();
				}

				long elapsedSecond = elapsedTime / 1000;

				if (elapsedSecond > 0) {
					long bps = 0;
					if ((data.getTotalCount() > 0)) {
						// Folders divide bytesCopied and single operations divide lastUpdate by
						// whole seconds. For example, 6,000,000 over 3 s gives 2,000,000 per
						// second.
						bps = data.getBytesCopied() / elapsedSecond;
					} else {
						bps = data.getLastUpdate() / elapsedSecond;
					}

					if (bps > 0) {
						String contents = StorageUtils.formatSizeShort(bps);
						contents = String.format(Locale.US, "%s/s", contents);
						contents = String.format("(%s) %s", StorageUtils.formatMillis(elapsedTime), contents);
						data.setResultMessage(contents);
					} else {
						data.setResultMessage(String.format("(%s)", StorageUtils.formatMillis(elapsedTime)));
					}
				} else {
					// Under one second the message becomes an empty string, which still counts as
					// cached, so nothing is computed again.
					data.setResultMessage("");
				}
			}

			holder.remainText.setText(data.getResultMessage());
			holder.remainText.setVisibility(View.VISIBLE);

			break;
		}
		case 5:
			holder.progressPieView.setText("X");
			holder.progressPieView.setProgress(0);
			holder.progressPieView.setBackgroundColor(errorBackgroundColor);
			holder.progressPieView.setStrokeColor(errorStrokeColor);

			break;
		default:
			break;
		}

		// Reapplies the size-based visibility before the result-code switch, which can override it
		// for pinned delete rows.
		holder.totalSizeText.setVisibility(totalSize == 0 ? View.GONE : View.VISIBLE);
		
		// Result code 1 shows only a source strip with the delete badge. Codes 4 and 5 show a
		// source strip without a badge (index -1) and a target strip with the copy or move badge.
		switch (data.getResultCode()) {
		case 1:
			bindOperationIcon(data.getSourceDrive(), data.getNote(), holder.sourceLayout, 1);
			holder.targetLayout.setVisibility(View.GONE);

			if (data.getSourceFile().isPinned()) {
				// INVISIBLE instead of GONE hides the size text but keeps its space in the row
				// layout.
				holder.totalSizeText.setVisibility(View.INVISIBLE);
			}

			break;
		case 4:
			bindOperationIcon(data.getSourceDrive(), data.getNote(), holder.sourceLayout, -1);
			bindOperationIcon(data.getTargetDrive(), data.getFolder(), holder.targetLayout, 4);
			holder.targetLayout.setVisibility(View.VISIBLE);

			break;
		case 5:
			bindOperationIcon(data.getSourceDrive(), data.getNote(), holder.sourceLayout, -1);
			bindOperationIcon(data.getTargetDrive(), data.getFolder(), holder.targetLayout, 5);
			holder.targetLayout.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}

		return view;
	}
	
	/**
	 * Update folder/file count
	 * 
	 * @param folderOperationCountText
	 * @param data
	 * @param progress
	 */
	private void bindFileCount(TextView folderOperationCountText, OperationData data, boolean progress) {
		
		if (progress == true) {
			// The format string must take four values in this order: completed folders, folders,
			// completed files, files, as SyncTask2 counts them.
			String contents = String.format(context.getResources().getString(R.string.OperationFolderFileCount)
					, data.getErrorCount(), data.getCompletedCount(), data.getWarningCount(), data.getTotalCount());
			folderOperationCountText.setText(contents);
			folderOperationCountText.setVisibility(View.VISIBLE);
		} else {
			// Hiding leaves the old text in place. It is rewritten the next time this is called
			// with progress true.
			folderOperationCountText.setVisibility(View.GONE);
		}
	}

	/**
	 * Set operation icon
	 * @param drive
	 * @param path
	 * @param layout
	 * @param index
	 */
	private void bindOperationIcon(Drive drive, String path, LinearLayout layout, int index) {

		// The source and target layouts contain the same ids, so these lookups are scoped to the
		// given layout.
		ImageView operationImage = (ImageView) layout
				.findViewById(R.id.DriveFileOpreationItemOpreationImageView);
		ImageView iconImage = (ImageView) layout
				.findViewById(R.id.DriveFileOpreationItemSourceIconImageView);
		TextView name = (TextView) layout
				.findViewById(R.id.DriveFileOpreationItemSourcePathTextView);

		// set icon image resource by index
		switch(index) {
		case 4: 
			operationImage.setImageResource(R.drawable.ic_action_copy_96);
			operationImage.setVisibility(View.VISIBLE);
			break;
		case 5:
			operationImage.setImageResource(R.drawable.ic_action_move_96);
			operationImage.setVisibility(View.VISIBLE);
			break;
		case 1:
			operationImage.setImageResource(R.drawable.ic_delete_white_192);
			operationImage.setVisibility(View.VISIBLE);
			break;
		default:
			operationImage.setVisibility(View.GONE);
			break;
		}

		// drive is dereferenced without a check, so callers must pass a non-null drive.
		iconImage.setImageResource(drive.getIconResId());

		// Drives of type 5 show the bare path. Others prefix the path with the drive's display
		// name in brackets, as in "[name]/docs".
		if (drive.getType() == 5) {
			name.setText(path);
		} else {
			name.setText(String.format("[%s]%s",
					drive.getDisplayName(context), path));
		}
	}
	
	/**
	 * Count for selected items
	 */
	public int countSelected() {
		int count = 0;
		for (OperationData data : items) {
			if (data.isSelected()) {
				++count;
			}
		}
		return count;
	}
	
	/**
	 * Remove selected operation, except running operation
	 */
	public ArrayList<OperationData> removeSelected() {
		// Collects first and then removes in one call, because removing inside the for-each loop
		// would throw ConcurrentModificationException. The removed entries are returned to the
		// caller.
		ArrayList<OperationData> removables = new ArrayList<OperationData>();
		for (OperationData data : items) {
			if (data.isSelected()) {
				// Selected operations with status 3 are kept.
				if (data.getStatus() != 3) {
					removables.add(data);
				}
			}
		}
		items.removeAll(removables);
		return removables;
	}

	/**
	 * Remove completed operations
	 * @return ArrayList<OperationData>
	 */
	public ArrayList<OperationData> removeCompleted() {
		// Returns the removed operations, or an empty list when none has status 4.
		ArrayList<OperationData> removables = new ArrayList<OperationData>();

		for (OperationData data : items) {
			if (data.getStatus() == 4) {
				removables.add(data);
			}
		}

		items.removeAll(removables);
		return removables;
	}
	
	/** 
	 * Returns the count of operations with the status of not done 
	 * 
	 * @return int
	 */
	public int countPending() {
		int count = 0;

		// Counts every status other than 4, including 5, so failed rows stay pending until they
		// are removed.
		for (OperationData data : items) {
			if (data.getStatus() != 4) {
				++count;
			}
		}

		return count;
	}
	
	/**
	 * Returns the count of operation completed
	 */
	public int countCompleted() {
		int count = 0;
		for (OperationData data : items) {
			if (data.getStatus() == 4) {
				++count;
			}
		}
		return count;
	}
	
	/**
	 * Send expand event to be listened.
	 * @param data
	 */
	private void notifyExpand(OperationData data) {
		if(listener != null) {
			listener.onExpand(data);
		}
	}

	@Override
	public void onClick(View v) {
		// getView sets the tag to the row's OperationData. A view without a tag is ignored.
		OperationData data = (OperationData)v.getTag();
		if(data == null) {
			return;
		}
		// Only the expand icon is registered with this listener, so every other id falls through
		// to the default case.
		switch(v.getId()) {
		case R.id.DriveFileOpreationItemExpendImageView:
			notifyExpand(data);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Expand event listener
	 */
	public interface OnExpandListener {
		public void onExpand(OperationData data);
	}
}
