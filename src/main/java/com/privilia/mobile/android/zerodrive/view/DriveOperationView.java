/*
 * Shows transfer operations in a ListView backed by OperationListAdapter and lets the user act on
 * them. Expanding an item opens a choice sheet built from its status; the chosen action updates
 * the item and is reported through OperationListener, which the host sets. A StepAnimator redraws
 * the list on each progress tick while the adapter has active items. updateTimer, called after
 * each change that can alter that, starts or stops it. Host menu items are enabled through
 * canHandleAction and run through onOptionsItemSelected.
 */
package com.privilia.mobile.android.zerodrive.view;

import android.content.Context;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.privilia.mobile.android.util21.StepAnimator;
import com.privilia.mobile.android.util21.dialog.ChoiceDialog;
import com.privilia.mobile.android.util21.c.ActionListener;
import com.privilia.mobile.android.util21v7.callback.Marker;
import com.privilia.mobile.android.zerodrive.R;
import com.privilia.mobile.android.zerodrive.adapter.OperationListAdapter;
import com.privilia.mobile.android.zerodrive.data.Drive;
import com.privilia.mobile.android.zerodrive.data.OperationData;
import com.privilia.mobile.android.zerodrive.util.ErrorCodes;
import com.privilia.mobile.android.zerodrive.util.StorageUtils;

import java.util.ArrayList;

public class DriveOperationView extends BaseStatusView implements AdapterView.OnItemClickListener,
												StepAnimator.Listener, OperationListAdapter.OnExpandListener
{
	private ListView listView;
	private OperationListAdapter adapter;
	private StepAnimator refreshTimer;
	
	private ActionListener closeListener;
	private Marker resultListener;
	private OperationListener operationListener;
	
	public DriveOperationView(Context context, View target)
	{
		super(context, target);
		
		// Created before attachListeners, which registers this view as its listener.
		refreshTimer = new StepAnimator(500L);
		createAdapter();
		bindViews();
		attachListeners();
	}

	private void dispatchOperations(ArrayList<OperationData> items)
	{
		if(operationListener != null){
			operationListener.onOperationsRemoved(items);
		}
	}
	
	private void dispatchOperation(OperationData opData)
	{
		if(operationListener != null){
			operationListener.onOperationDispatched(opData);
		}
	}
	
	private void dispatchOperationUpdate(OperationData item)
	{
		if(operationListener != null){
			operationListener.onOperationUpdated(item);
		}
	}
	
	/**
	 * The sheet is tagged with the item so onChoiceSelected can recover it. Statuses other than
	 * 1, 2, 3 and 5 show an empty sheet.
	 */
	private void buildMenu(OperationData item)
	{
		// Status 1 offers Resume (6) when cancelled, otherwise Start (1). Change destination (7)
		// is added only when the item is not cancelled and its result code is 4 or 5. Statuses 2
		// and 3 offer Stop (5). Status 5 adds the error message option (2) when ErrorCodes finds a
		// non-zero error or warning code in the skipped count. It then adds Resume or Restart (3),
		// and Change destination under the same rule as status 1.
		ChoiceDialog action=createActionSheet(context);
		StorageUtils.styleChoiceDialog(action, context);
		switch(item.getStatus()){
			case 1:
				if(item.isCancelled()){
					action.addItem(6, context.getResources().getString(R.string.Resume));
				} else {
					action.addItem(1, context.getResources().getString(R.string.Start));
				}
				if(!item.isCancelled() && 
					(item.getResultCode() == 4 ||
					item.getResultCode() == 5)){
					action.addItem(7, context.getResources().getString(R.string.ChangeDestination));
				}
				break;
				
			case 2:
				action.addItem(5, context.getResources().getString(R.string.Stop));
				break;
				
			case 3:
				action.addItem(5, context.getResources().getString(R.string.Stop));
				break;
				
			case 5:
			{
				int intResult = item.getSkippedCount();
				int intErrorCode = ErrorCodes.extractErrorCode(intResult);
				int intWarningCode = ErrorCodes.extractWarningCode(intResult);
				if(intErrorCode != 0 || intWarningCode != 0){
					action.addItem(2, context.getResources().getString(R.string.DisplayErrorMessage));
				}
				if(item.isCancelled()){
					action.addItem(6, context.getResources().getString(R.string.Resume));
				} else {
					action.addItem(3, context.getResources().getString(R.string.Restart));
				}
				if(!item.isCancelled() && 
						(item.getResultCode() == 4 ||
						item.getResultCode() == 5)){
						action.addItem(7, context.getResources().getString(R.string.ChangeDestination));
				}
				break;
			}
			
			default:
				break;
		}
		action.setTag(item);
		action.show();
	}
	
	private void dispatchStartAll()
	{
		if(operationListener != null){
			operationListener.onStartAll();
		}
	}
	
	private void dispatchStopAll()
	{
		if(operationListener != null){
			operationListener.onStopAll();
		}
	}
	
	private void createAdapter()
	{
		adapter = new OperationListAdapter(context);
	}
	
	private void bindViews()
	{
		listView = (ListView) view.findViewById(R.id.DriveFileOpreationListListView);
		listView.setAdapter(adapter);
	}
	
	private void attachListeners()
	{
		listView.setOnItemClickListener(this);
		adapter.setListener(this);
		
		refreshTimer.setListener(this);
	}

	@Override
	public void destroy()
	{
		refreshTimer.stop();
	}

	/* Runs the refresh timer while the adapter has active operations */
	private void updateTimer()
	{
		// Starting only when finished keeps repeated calls from restarting a running timer. The
		// end bound is Integer.MAX_VALUE, and stop is called once nothing is active.
		if(adapter.hasActive()){
			if(refreshTimer.isFinished()){
				refreshTimer.start(1, Integer.MAX_VALUE, 1);
			}
			return ;
		}
		refreshTimer.stop();
	}
	
	protected void notifyClose()
	{
		if(closeListener != null) closeListener.onAction();
	}
	
	@Override
	public void onChoiceCancelled(ChoiceDialog dialog)
	{
		dialog.dismiss();
	}
	
	@Override
	public void onChoiceSelected(ChoiceDialog dialog, int actionId, String actionText)
	{
		OperationData item;
		// The item comes back from the tag buildMenu set, and the sheet is dismissed before the
		// action runs.
		item=(OperationData)dialog.getTag();
		dialog.dismiss();
		switch(actionId)
		{
			// Start, Restart and Resume all move the item to status 2, waiting.
			case 1:
			case 3:
			case 6:
				item.setStatus(2);
				adapter.notifyDataSetChanged();
				dispatchOperation(item);
				updateTimer();
				break;
				
			// Stop moves the item back to status 1 and resets its progress to zero.
			case 5:
				item.setStatus(1);
				item.setProgress(0.0F);
				dispatchOperation(item);
				updateTimer();
				adapter.notifyDataSetChanged();
				break;
				
			// Code 20 with a target drive shows the message with the target's getLastAccessed
			// value formatted as a size. Any other code, or a missing target, shows the plain
			// status message.
			case 2:
				int code=item.getSkippedCount();
				Drive target = item.getTargetDrive();
				if(code == 20 && target != null){
					super.showMessageWithDetail(code, StorageUtils.formatSize(target.getLastAccessed()));
				} else {
					super.showStatusMessage(code);
				}
				break;
				
				
			// Only tells the listener; the item itself is not changed here.
			case 7:
				dispatchOperationUpdate(item);
				break;
		}
	}
	
	@Override
	public void onStart(StepAnimator timer){}
	
	@Override
	public void onStep(StepAnimator timer, int nStep){}
	
	@Override
	public void onProgress(StepAnimator timer, int nStep, int runa)
	{
		// Each timer tick redraws the list so progress values refresh while operations run.
		adapter.notifyDataSetChanged();
	}
	
	@Override
	public void onFinish(StepAnimator timer){}
	
	public void setListener(ActionListener listener)
	{
		closeListener = listener;
	}
	
	public void setResultListener(Marker l)
	{
		resultListener = l;
	}
	
	/* Implement OperationListAdapter.OnExpandListener */
	@Override
	public void onExpand(OperationData item)
	{
		buildMenu(item);
	}
	
	public void setOperationListener(OperationListener listener)
	{
		operationListener = listener;
	}
	
	public void setOperations(ArrayList<OperationData> list)
	{
		adapter.clear();
		adapter.addItems(list);
		adapter.notifyDataSetChanged();
		updateTimer();
	}
	
	public boolean canHandleAction(int id)
	{
		switch(id)
		{
			// 1000 needs a stopped item, 1001 an active or waiting one, 1002 a selected one and
			// 1003 a completed one. Any other id is disabled.
			case 1000:
				return adapter.hasStopped();
				
			case 1001:
				return adapter.hasActive() || adapter.hasWaiting();
				
			case 1002:
				return adapter.countSelected() > 0;
			case 1003:
				return adapter.countCompleted() > 0;
		}
		return false;
	}
	
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
			// Start all and stop all change no items here; the listener does. The list is redrawn,
			// the close listener notified and the timer rechecked. The empty check below has no
			// effect.
			case 1000:
				adapter.notifyDataSetChanged();
				dispatchStartAll();
				notifyClose();
				updateTimer();
				if(!adapter.hasUnfinished()){
				}
				break;
				
			case 1001:
				adapter.notifyDataSetChanged();
				dispatchStopAll();
				notifyClose();
				updateTimer();
				break;
				
			case 1002:
				// The items the adapter removed are what the listener receives.
				dispatchOperations(adapter.removeSelected());
				adapter.notifyDataSetChanged();
				notifyClose();
				break;
				
			case 1003:
				dispatchOperations(adapter.removeCompleted());
				adapter.notifyDataSetChanged();
				notifyClose();
				break;
				
			default:
				return false;
		}
		return true;
	}
	
	public OperationData updateOperation(OperationData newInstance)
	{
		// An id with no matching item returns null and redraws nothing. Otherwise the fields are
		// copied onto the existing object, so the adapter keeps its instance, and that instance is
		// returned.
		OperationData item = adapter.findById(newInstance.getOperationId());
		if(item == null) return null;
		item.setStatus(newInstance.getStatus());
		item.setProgress(newInstance.getProgress());
		item.setSuccessCount(newInstance.getSuccessCount());
		item.setSkippedCount(newInstance.getSkippedCount());
		item.setCompletedCount(newInstance.getCompletedCount());
		item.setTotalCount(newInstance.getTotalCount());
		item.setElapsedMillis(newInstance.getElapsedMillis());
		item.setErrorCount(newInstance.getErrorCount());
		item.setWarningCount(newInstance.getWarningCount());
		item.setBytesCopied(newInstance.getBytesCopied());
		item.setResultMessage(newInstance.getResultMessage());
		item.setStartTime(newInstance.getStartTime());
		item.setPercent(newInstance.getPercent());
		adapter.notifyDataSetChanged();
		updateTimer();
		return item;
	}
	
	public void refreshList()
	{
		adapter.notifyDataSetChanged();
	}
	
	public void replaceOperations(ArrayList<OperationData> list)
	{
		// Appends without clearing, unlike setOperations, which clears first.
		adapter.addItems(list);
		adapter.notifyDataSetChanged();
		updateTimer();
	}
	
	@Override
	public boolean isClosable()
	{
		return true;
	}
	
	public void addOperation(OperationData item)
	{
		// Wraps one item in a list; updateTimer runs twice, once inside replaceOperations.
		ArrayList<OperationData> list=new ArrayList<OperationData>();
		list.add(item);
		replaceOperations(list);
		updateTimer();
	}

	public void reloadItems()
	{
		// nothing to do
	}
	
	public int getOperationCount()
	{
		return adapter.countPending();
	}
	
	public boolean hasSelection()
	{
		return adapter.hasUnfinished();
	}
	
	/* Implement AdapterView.OnItemClickListener */
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int nIndex, long itemId)
	{
		// Toggles selection and notifies the close listener for every status except 3.
		OperationData item=(OperationData) adapter.getItem(nIndex);
		// Items with status 3 ignore clicks and keep their selected state.
		if(item.getStatus() != 3){
			item.setSelected(!item.isSelected());
			adapter.notifyDataSetChanged();
			notifyClose();	
		}
	}
	
	public interface OperationListener
	{
		/**
		 * Called by the start-all menu action; onStopAll is its counterpart for stop all.
		 * onOperationDispatched follows the Start, Restart, Resume and Stop choices, after the
		 * item's status has already been set.
		 */
		void onStartAll();
		/**
		 * Called when the destination of an operation should be changed.
		 * 
		 * @param task the operation to change
		 */
		void onOperationUpdated(OperationData task);
		/**
		 * Called with the operations removed from the list.
		 * 
		 * @param selection the removed operations
		 */
		void onOperationsRemoved(ArrayList<OperationData> selection);
		/**
		 * Called when an operation is started, resumed or stopped.
		 * 
		 * @param operation
		 */
		void onOperationDispatched(OperationData operation);
		void onStopAll();
	}
}
