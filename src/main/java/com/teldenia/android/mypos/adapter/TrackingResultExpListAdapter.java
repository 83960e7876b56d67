/*
 * Feeds an expandable list in which each group is a TrackingHistory taken from historyList in
 * order, and its children are the TrackingResult rows stored in resultMap under that history's
 * code. getGroupView binds the header row. From the header the user can toggle the watchlist
 * entry, expand a long name, and edit the name or tracking number in dialogs. Those actions write
 * through DatabaseUtil, update the in-memory history and set mActivity.reloadWatchlist.
 * getChildView picks a layout for each result row. add and clearAll keep the list and map in step
 * and then call notifyDataSetChanged so the list view redraws.
 */
package com.teldenia.android.mypos.adapter;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.Layout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.teldenia.android.mypos.R;
import com.teldenia.android.mypos.TrackTraceActivity;
import com.teldenia.android.mypos.courier.Courier;
import com.teldenia.android.mypos.courier.CourierUtils;
import com.teldenia.android.mypos.database.DatabaseUtil;
import com.teldenia.android.mypos.database.entity.TrackingHistory;
import com.teldenia.android.mypos.database.entity.TrackingResult;
import com.teldenia.android.mypos.database.entity.Watchlist;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TrackingResultExpListAdapter extends BaseExpandableListAdapter {

	private TrackTraceActivity mActivity;
	/**
	 * Keyed by tracking code; each value is the ordered child rows of the group whose history has
	 * that code.
	 */
	private Map<String, List<TrackingResult>> resultMap;
	/**
	 * The index in this list is the group position used by every getGroup and getChild call.
	 */
	private List<TrackingHistory> historyList;
	

	public TrackingResultExpListAdapter(TrackTraceActivity context, List<TrackingHistory> historyList, Map<String, List<TrackingResult>> resultMap) {
		this.mActivity = context;
		this.resultMap = resultMap;
		this.historyList = historyList;
	}
	
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// The child is resolved through the group's code, so every history in historyList needs an
		// entry in resultMap; add guarantees this by storing an empty list when there are no
		// results.
		return resultMap.get(historyList.get(groupPosition).getCode()).get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Ids are just positions, which matches hasStableIds returning false.
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		// convertView is ignored and a fresh row is inflated on every call, so either child layout
		// can be returned without checking what a recycled view contains.
		LayoutInflater inflater = mActivity.getLayoutInflater();
				
		TrackingHistory history = (TrackingHistory) getGroup(groupPosition);
		TrackingResult result = (TrackingResult) getChild(groupPosition, childPosition);
	    View view;    
	    // A not-found result, or a courier whose service is unavailable, shows only the status
	    // text, and the time/location footer is hidden.
	    if(result.isRecordNotFound() || history.isServiceUnavailable()) {
	    	view = inflater.inflate(R.layout.track_result_child_item, parent, false);
			TextView trackingStatus = (TextView) view.findViewById(R.id.txt_vw_track_result_status);
			trackingStatus.setText(result.getStatus());

			LinearLayout footerInfo = (LinearLayout) view.findViewById(R.id.layout_track_result_footer_info);
			footerInfo.setVisibility(View.GONE);
	    } else {
	    	//if it is a date divider
		    if(result.isDateDivider()) {	//Display the date divider item
		    	// A divider row is coloured from the courier matching the history type;
		    	// Color.parseColor throws IllegalArgumentException if the courier's colour strings
		    	// cannot be parsed.
		    	Courier courier = CourierUtils.getCourierByCode(history.getType());
				view = inflater.inflate(R.layout.track_result_child_date_item, parent, false);
				TextView date = (TextView) view.findViewById(R.id.txt_vw_track_date);
				date.setText(result.getStatusDate());
				date.setBackgroundColor(Color.parseColor(courier.getBgColor()));
				date.setTextColor(Color.parseColor(courier.getTextColor()));
		    } else {	//Display the result item
		    	view = inflater.inflate(R.layout.track_result_child_item, parent, false);
				TextView trackingStatus = (TextView) view.findViewById(R.id.txt_vw_track_result_status);
				trackingStatus.setText(result.getStatus());
				
				TextView time = (TextView) view.findViewById(R.id.txt_vw_track_result_time);
				time.setText(result.getStatusTime());
				
				TextView location = (TextView) view.findViewById(R.id.txt_vw_track_result_location);
				location.setText(result.getStatusLocation());
		    }		
	    }
		
		return view;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Uses the same code lookup as getChild; an empty result list gives a group with zero
		// children.
		return resultMap.get(historyList.get(groupPosition).getCode()).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return historyList.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return historyList.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		// Declared final because the edit dialogs created in click listeners below capture it.
		final LayoutInflater inflater = mActivity.getLayoutInflater();
		
		ParentHolder holder;
		// A new header is inflated only when there is no recycled view; the found views are cached
		// in a ParentHolder kept as the row's tag.
		if(convertView == null) {
			convertView = inflater.inflate(R.layout.track_result_item, parent, false);
			
			holder = new ParentHolder();
			holder.trackingCode = (TextView) convertView.findViewById(R.id.txt_vw_result_tracking_code);
			holder.lastUpdateDate = (TextView) convertView.findViewById(R.id.txt_vw_result_tracking_update_date);			
			holder.btnWatchlist = (ImageButton) convertView.findViewById(R.id.img_btn_add_fav);
			holder.trackingName = (TextView) convertView.findViewById(R.id.txt_vw_result_watchlist_name);
			holder.btnEditName = (ImageButton) convertView.findViewById(R.id.img_btn_result_tracking_name_edit);
			holder.btnEditTrackingNo = (ImageButton) convertView.findViewById(R.id.img_btn_result_tracking_no_edit);
			convertView.setTag(holder);
		} else {
			holder = (ParentHolder) convertView.getTag();
		}
				
		RelativeLayout.LayoutParams btnWatchlistParam = (RelativeLayout.LayoutParams) holder.btnWatchlist.getLayoutParams();
		// With more than one tracking code on screen, the edit-number button is hidden and the
		// watchlist button is pinned to the right edge. Otherwise the rule is cleared with 0. Both
		// branches set the rule because a recycled header keeps whatever params it had before.
		if(mActivity.getTrackingCodesCount() > 1) {
			holder.btnEditTrackingNo.setVisibility(View.GONE);
			btnWatchlistParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			holder.btnWatchlist.setLayoutParams(btnWatchlistParam);
		} else {
			holder.btnEditTrackingNo.setVisibility(View.VISIBLE);
			btnWatchlistParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
			holder.btnWatchlist.setLayoutParams(btnWatchlistParam);			
		}
		
		final TrackingHistory history = (TrackingHistory) getGroup(groupPosition);
		RelativeLayout layout_watchlist_info = (RelativeLayout) convertView.findViewById(R.id.layout_result_tracking_watchlist_info);
		holder.trackingCode.setText(history.getCode());
		holder.lastUpdateDate.setText("Last update: " + history.getDate());
		
		final ImageButton btnWatchList = holder.btnWatchlist; 
		
		final TextView txtVwTrackingName = holder.trackingName;
		// The name is collapsed on every bind because a recycled row may still show another
		// group's expanded name and the collapse icon.
		txtVwTrackingName.setEllipsize(TextUtils.TruncateAt.END);
		txtVwTrackingName.setMaxLines(1);
		// The tag holds the expanded state as a Boolean; the click listener reads it back to
		// decide whether to expand or collapse.
		txtVwTrackingName.setTag(false);
		txtVwTrackingName.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_expand, 0);
		
		// Listeners are reattached on every bind so that they capture this group's history rather
		// than one from a recycled row.
		if(!history.isServiceUnavailable()) {
			layout_watchlist_info.setVisibility(View.VISIBLE);
			btnWatchList.setVisibility(View.VISIBLE);
			//TextView expand/collapse clicked
			txtVwTrackingName.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					boolean isExpand;
					
					// A missing tag is treated as collapsed.
					if(txtVwTrackingName.getTag() == null) {
						isExpand = false;
					} else {
						isExpand = (boolean) txtVwTrackingName.getTag();
					}
					
					if(isExpand) {
						//Collapse it
						txtVwTrackingName.setEllipsize(TextUtils.TruncateAt.END);
						txtVwTrackingName.setMaxLines(1);
						txtVwTrackingName.setTag(false);
						txtVwTrackingName.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_expand, 0);

					} else {
						//Expand it
						Layout layout = txtVwTrackingName.getLayout();
						// The layout is null until the TextView has been laid out; in that case
						// the click does nothing.
						if(layout != null) {
							int lines = layout.getLineCount();
							if ( lines > 0 ) {
								// Only the last visible line is checked. A one-line name that fits
								// gives an ellipsis count of 0, so nothing changes and the expand
								// icon stays. A cut-off name gives a count above 0 and is opened
								// to up to 15 lines.
								int ellipsisCount = layout.getEllipsisCount(lines-1);
								if (ellipsisCount > 0) {
									//Text is ellipsized
									txtVwTrackingName.setEllipsize(null);
									txtVwTrackingName.setMaxLines(15);
									txtVwTrackingName.setTag(true);
									txtVwTrackingName.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_collapse, 0);
								}
							}
						}
					}
				}
			});
			
			//Add to & remove watchlist clicked
			btnWatchList.setOnClickListener(new View.OnClickListener() {
				@Override
				@SuppressLint("InflateParams")
				public void onClick(View v) {
					String code = history.getCode();
					String service = history.getType();
					
					// The watchlist entry is identified by the pair of code and courier type. An
					// existing entry is deleted, and the icon changes only if exactly one row was
					// removed.
					Watchlist dbWatchList = DatabaseUtil.getWatchlist(code, service);
					if(dbWatchList != null) {
						int count = DatabaseUtil.deleteWatchlist(code, service);
						if(count == 1) {
							Toast.makeText(mActivity, "Removed from watchlist", Toast.LENGTH_SHORT).show();
							btnWatchList.setImageResource(R.drawable.ic_action_not_important);
						
							// The flag tells the activity that the stored watchlist changed, so
							// that it reloads its copy.
							mActivity.reloadWatchlist = true;
						}
					} else {
						// At most 10 entries can be saved; the 11th attempt only shows a toast.
						if(DatabaseUtil.getWatchListCount() >= 10) {
							Toast.makeText(mActivity, "Only 10 watchlists are allowed!", Toast.LENGTH_SHORT).show();
						} else {
							long id = DatabaseUtil.saveWatchlist(history);
							// A returned id of -1 is treated as a failed save, and the icon and
							// flag are left unchanged.
							if(id != -1) {
								btnWatchList.setImageResource(R.drawable.ic_action_important);
							
								Toast.makeText(mActivity, "Added to watchlist", Toast.LENGTH_SHORT).show();
								
								mActivity.reloadWatchlist = true;
							}
						}
					}
				}
			});
			
			// Read from the database on each bind so the watchlist icon set further down reflects
			// the stored state, not a recycled row's state.
			Watchlist dbWatchList = DatabaseUtil.getWatchlist(history.getCode(), history.getType());
			
			final TextView txtTrackingName = holder.trackingName;
			final TextView txtTrackingCode = holder.trackingCode;
			// A null name shows a placeholder; the edit dialog still prefills it with the real
			// null name.
			if(history.getName() != null) {
				txtTrackingName.setText(history.getName());
			} else {
				txtTrackingName.setText("(No name)");
			}
			//Edit Name clicked
			ImageButton btnEditName = holder.btnEditName; 
			btnEditName.setOnClickListener(new View.OnClickListener() {
				@Override
				@SuppressLint("InflateParams")
				public void onClick(View v) {
					//Get the dialog_simple_text_input view
					View editTrackingNameView = inflater.inflate(R.layout.dialog_simple_text_input, null);
					
			        //Create dialog using Alert Dialog builder
					AlertDialog.Builder editWatchlistBuilder = new AlertDialog.Builder(mActivity);
					
					//Set the input view to be displayed in the Dialog
					editWatchlistBuilder.setView(editTrackingNameView);
					// Not cancelable, so the dialog closes only through Save or Cancel.
					editWatchlistBuilder.setCancelable(false);
					
					final EditText editTrackingNameInput = ((EditText) editTrackingNameView.findViewById(R.id.txt_dialog_input));
				    editTrackingNameInput.setHint(R.string.hint_tracking_name);
				    editTrackingNameInput.setText(history.getName());
					
				    TextView txtVwDialogTitle = ((TextView) editTrackingNameView.findViewById(R.id.txt_vw_dialog_title));
				    txtVwDialogTitle.setText(R.string.title_dialog_enter_name);
					
					//Add Save button to Edit Name dialog
				    editWatchlistBuilder.setPositiveButton(R.string.label_save, new DialogInterface.OnClickListener() {									
						@Override
						public void onClick(DialogInterface dialog, int id) {
							// An empty field shows a no-action toast. A field of only spaces has
							// length above 0 and is saved as the name.
							if(editTrackingNameInput.getText().length() > 0 ) {
								String newName = editTrackingNameInput.getText().toString();
								// The watchlist name is updated only if that code/type pair is on
								// the watchlist. The tracking history row is saved or updated
								// either way. After that the in-memory history and the visible
								// text change, so the row is correct without reloading.
								Watchlist dbWatchList = DatabaseUtil.getWatchlist(history.getCode(), history.getType());
								if(dbWatchList != null) {
									DatabaseUtil.updateWatchlistName(newName, dbWatchList.getId().intValue());
								}
								
								//update the tracking_history table
								DatabaseUtil.saveOrupdateTrackingHistory(history.getCode(), history.getType(), newName);

								txtTrackingName.setText(newName);
								history.setName(newName);

								Toast.makeText(mActivity, R.string.msg_tracking_name_updated, Toast.LENGTH_SHORT).show();
								mActivity.reloadWatchlist = true;
							} else {
								Toast.makeText(mActivity, R.string.msg_no_action_taken, Toast.LENGTH_LONG).show();
							}
						}
					});
					
					//Cancel Dialog logic
					editWatchlistBuilder.setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
					
					//Showing the Alert Dialog
					editWatchlistBuilder.show();					
				}
			});

			//Edit Tracking no. clicked
			ImageButton btnEditTrackingNo = holder.btnEditTrackingNo;
			btnEditTrackingNo.setOnClickListener(new View.OnClickListener() {
				@Override
				@SuppressLint("InflateParams")
				public void onClick(View v) {
					//Get the dialog_simple_text_input view
					View editTrackingNoView = inflater.inflate(R.layout.dialog_simple_text_input, null);
					
			        //Create dialog using Alert Dialog builder
					AlertDialog.Builder editWatchlistBuilder = new AlertDialog.Builder(mActivity);
					
					//Set the input view to be displayed in the Dialog
					editWatchlistBuilder.setView(editTrackingNoView);
					editWatchlistBuilder.setCancelable(false);
					
					final EditText editTrackingNoInput = ((EditText) editTrackingNoView.findViewById(R.id.txt_dialog_input));
					// Prefilled with the current code, so saving without editing reaches the
					// unchanged-code branch below.
					editTrackingNoInput.setText(history.getCode());
					
				    TextView txtVwDialogTitle = ((TextView) editTrackingNoView.findViewById(R.id.txt_vw_dialog_title));
				    txtVwDialogTitle.setText(R.string.title_dialog_enter_tracking_no);
					
					//Add Save button to Edit Tracking No. dialog
				    editWatchlistBuilder.setPositiveButton(R.string.label_save, new DialogInterface.OnClickListener() {									
						@Override
						public void onClick(DialogInterface dialog, int id) {
							if(editTrackingNoInput.getText().length() > 0 ) {
								String newTrackingNo = editTrackingNoInput.getText().toString();
								
								// An unchanged code does nothing. A new code that already has a
								// history row for the same courier type is rejected with a toast
								// instead of being written.
								if(!history.getCode().equals(newTrackingNo)) {
									TrackingHistory dbHistory = DatabaseUtil.getTrackingHistory(newTrackingNo, history.getType());
									if(dbHistory == null) {
										// The database is changed first, then the visible code and
										// the history object. performSearch then fetches results
										// for the new number.
										DatabaseUtil.updateTrackingCode(mActivity, newTrackingNo, history.getCode(), history.getType());

										txtTrackingCode.setText(newTrackingNo);
										history.setCode(newTrackingNo);

										Toast.makeText(mActivity, R.string.msg_tracking_no_updated, Toast.LENGTH_SHORT).show();
										mActivity.reloadWatchlist = true;
										
										//Refresh the tracking result
										mActivity.performSearch(newTrackingNo);
									} else {
										Toast.makeText(mActivity, R.string.msg_tracking_no_is_already_exist, Toast.LENGTH_LONG).show();
									}
								} else {
									Toast.makeText(mActivity, R.string.msg_no_action_taken, Toast.LENGTH_LONG).show();
								}
								
							} else {
								Toast.makeText(mActivity, R.string.msg_no_action_taken, Toast.LENGTH_LONG).show();
							}
						}
					});
					
					//Cancel Dialog logic
					editWatchlistBuilder.setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
					
					//Showing the Alert Dialog
					editWatchlistBuilder.show();					
				}
			});
	
			//Initialize Add to Watchlist button
			if(dbWatchList != null) {
				btnWatchList.setImageResource(R.drawable.ic_action_important);
			} else {
				btnWatchList.setImageResource(R.drawable.ic_action_not_important);				
			}
			
			// An expanded group, except the first, gets 30 px of top padding to separate it from
			// the previous group's children. Padding is reset in the other case because the header
			// view may be recycled.
			if(isExpanded && groupPosition != 0) {
				convertView.setPadding(0, 30, 0, 0);
			} else {
				convertView.setPadding(0, 0, 0, 0);
			}
		} else {
			//If the courier service is unavailable
			layout_watchlist_info.setVisibility(View.GONE);
			btnWatchList.setVisibility(View.GONE);
			holder.btnEditTrackingNo.setVisibility(View.GONE);
		}
		
		
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
	
	/**
	 * Caches the header's views so a recycled row skips its findViewById lookups.
	 */
	static class ParentHolder {
		TextView trackingCode;
		TextView lastUpdateDate;
		ImageButton btnWatchlist;
		TextView trackingName;
		ImageButton btnEditName;
		ImageButton btnEditTrackingNo;
	}
	
	static class ChildHolder {
		TextView trackingStatus;
		LinearLayout footerInfo;
		TextView trackingTime;
		TextView trackingLocation;
		TextView trackingDate;
	}
	
	/**
	 * Empties both collections together so no group is left without its map entry, then redraws.
	 */
	public void clearAll() {
		resultMap.clear();
		historyList.clear();
		
		notifyDataSetChanged();
	}
	
	public void add(TrackingHistory history) {
		historyList.add(history);
		// A null result list becomes an empty one so child lookups never get null. A second
		// history with the same code replaces the map entry, so both groups then show the later
		// list.
		resultMap.put(history.getCode(), (history.getResultList() == null ? new ArrayList<TrackingResult>() : history.getResultList()));
		
		notifyDataSetChanged();
	}
}
