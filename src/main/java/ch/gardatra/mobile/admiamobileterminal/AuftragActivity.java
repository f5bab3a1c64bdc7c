/*
 * Shows a list of Auftrag entries fetched through clsConnection, with an optional search field and
 * paging in both directions. onCreate reads the intent extras and calls GetSecurity. Its answer
 * sets the menu buttons and calls GetOverview, which builds a fresh adapter. When the user scrolls
 * near either end, onScroll calls LoadMoreData, which swaps the Top or Bottom marker entry at that
 * end for a new page. Each request installs its own listener on the shared mobjConnection right
 * before sending, so the overview request only goes out once the security answer has arrived.
 * Tapping an entry either returns it to the caller in Edit mode or sends a change request and
 * closes.
 */
package ch.gardatra.mobile.admiamobileterminal;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AuftragActivity extends ListActivity implements View.OnKeyListener {

	class Constants{
		final static String EXTRANAME_SHOWABSENZ = "ShowAbsenz";
	}
	/**
	 * Direction of the pending page load; LoadMoreData's answer reads this field, not its
	 * parameter, to decide which end of the adapter to change.
	 */
	private ScrollDirectionEnum ScrollDirection = ScrollDirectionEnum.ScrollDirection_None;
	/**
	 * While true, a load is pending or paging is off, and onScroll does not start another load. It
	 * is set back to false once an answer has been applied or the request has failed.
	 */
	private Boolean mblnOnScroll = true;
	/**
	 * Set once an upward load answers with no data; onScroll then clears mblnOnScroll without
	 * sending a request. GetOverview also sets it when the whole list is shorter than 60.
	 */
	private Boolean mblnBOF = false;
	/**
	 * Downward counterpart of mblnBOF, set on an empty downward answer or by a short overview.
	 */
	private Boolean mblnEOF = false;
	/**
	 * Set true for fling, touch and idle states, so onScroll does nothing until the first scroll
	 * state change, for example when setListAdapter first lays out the list.
	 */
	private Boolean mblnUserScrolls = false;
	/**
	 * Index of the last entry flagged Active in the overview answer, selected after the new
	 * adapter is set.
	 */
	private int mintScrollTo = 0;
	/**
	 * New entries plus one for the Top marker, used as the selection after an upward load.
	 * Example: a page of 60 gives 61, so the old first entry, now behind marker 0 and entries 1 to
	 * 60, stays in view.
	 */
	private int mintLoadedRecords = 0;
	/**
	 * Null until the first overview answer arrives, then replaced by a new adapter on every
	 * overview.
	 */
	private AuftragArrayAdapter mobjAdapter = null;

	private clsConnection mobjConnection = null;
	private TextView txtSearch = null;
	/**
	 * Comes from the intent extra, default true; the Absenz button is enabled only when this and
	 * the server setting both allow it.
	 */
	private Boolean mblnAllowAbsenz = true;

	/**
	 * When it is "Edit", tapping an entry returns it as the result, and the overview request uses
	 * the Edit variant together with IDAuftrag.
	 */
	private String activity = "";
	private String IDAuftrag = "";

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_auftrag);
			// The hourglass stays up until GetOverview's answer hides it in its finally block.
			clsStatic.ShowHourglass(this);
			mobjConnection = clsConnection.CreateConnection(this);
			clsStatic.SetTitle(this);

			SetVisibilityForSearch(clsStatic.Settings().AuftragShowSearch());

			Intent intent = getIntent();
			if (intent.hasExtra("Activity")) {
				activity = intent.getStringExtra("Activity");
			}
			if (intent.hasExtra("IDAuftrag")) {
				IDAuftrag = intent.getStringExtra("IDAuftrag");
			}
			if (intent.hasExtra(Constants.EXTRANAME_SHOWABSENZ)) {
				mblnAllowAbsenz = intent.getBooleanExtra(Constants.EXTRANAME_SHOWABSENZ, true);
			}

			txtSearch = findViewById(R.id.txtSearch);
			txtSearch.setOnKeyListener(this);

			// Starts the request chain security, then overview; the list stays empty until both
			// answers have arrived.
			GetSecurity();

			getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
				public void onScrollStateChanged(AbsListView view,
						int scrollState) {
					switch (scrollState) {
						case SCROLL_STATE_FLING:
						case SCROLL_STATE_TOUCH_SCROLL:
							mblnUserScrolls = true;
							break;
						case SCROLL_STATE_IDLE:
							mblnUserScrolls = true;
							break;
						default:
							mblnUserScrolls = false;
							break;
					}
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {

					// Needs more than one visible row and a prior scroll state change, so layout
					// passes alone never trigger paging.
					if ((firstVisibleItem + visibleItemCount) > 1
							&& mblnUserScrolls) {
						// While an upward load is pending, the list is held at mintLoadedRecords;
						// if that fails, it falls back to position 1, the first real entry.
						if (mblnOnScroll == true) {
							if (ScrollDirection == ScrollDirectionEnum.ScrollDirection_Up) {
								try {
									setSelection(mintLoadedRecords);
								} catch (Exception e) {
									setSelection(1);
								}
							}
						} else {
							// The flag is claimed before deciding, so further onScroll calls
							// cannot start a second request; each branch that sends nothing sets
							// it back to false.
							mblnOnScroll = true;
							// load more entries when the end of the list is near
							if ((firstVisibleItem + visibleItemCount) * 60 > (mobjAdapter
									.getCount() - 1) * 60 - 150) {
								if (mblnEOF) {
									mblnOnScroll = false;
								} else {
									ScrollDirection = ScrollDirectionEnum.ScrollDirection_Down;
									// totalItemCount − 2 is the last real entry just above the
									// Bottom marker; its ID becomes FromID.
									LoadMoreData(
											((AuftragEntity) getListView()
													.getItemAtPosition(totalItemCount - 2)).ID,
											ScrollDirectionEnum.ScrollDirection_Down);

								}
							} else if (firstVisibleItem * 60 <= 70) {
								// firstVisibleItem * 60 <= 70 holds only for positions 0 and 1,
								// i.e. when the Top marker or the first entry is visible.
								if (mblnBOF) {
									mblnOnScroll = false;
								} else {
									ScrollDirection = ScrollDirectionEnum.ScrollDirection_Up;
									// Position 1 is the first real entry after the Top marker.
									LoadMoreData(
											((AuftragEntity) getListView()
													.getItemAtPosition(1)).ID,
											ScrollDirectionEnum.ScrollDirection_Up);
								}
							} else {
								mblnOnScroll = false;
							}
						}
					}
				}
			});
		} catch (Exception e) {
			clsStatic.ReportMobileException(this, e);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The flag is reset before finish, so it closes this list only once.
		if (clsStatic.Settings().CloseOverview() == true) {
			clsStatic.Settings().CloseOverview(false);
			finish();
		}

	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Enter comes as a key down and a key up; only the key down searches.
		if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
			Search();
		}
		// Returning false lets the key event continue to the field's default handling.
		return false;
	}

	public void lblText_Click(View v) {
		clsStatic.ShowHourglass(this);
		// The row's tag holds the entry ID, and lblText its displayed text.
		TextView txtText = v.findViewById(R.id.lblText);
		// Compared ignoring case here, but with equals in GetOverview.
		if (activity.equalsIgnoreCase("Edit")) {
			Intent intent = new Intent();
			intent.putExtra("IDAuftrag", v.getTag().toString());
			intent.putExtra("Auftrag", txtText.getText());
			setResult(RESULT_OK, intent);
			clsStatic.HideHourglass();
			finish();
		} else {
			// Outside Edit mode, the change request's answer hides the hourglass and closes this
			// screen.
			mobjConnection
					.setListener(new IConnectionListener() {
						@Override
						public void OnError(
								List<clsRequestError> lstrequesterrors) {
							clsStatic.BasicErrorHandling(lstrequesterrors, GetActivity());
						}

						@Override
						public void OnData(JSONObject jsonData,
								HashMap<String, clsRequestSettings> settings,
								ArrayList<UIText> helpTexts) {
							clsStatic.HideHourglass();
							finish();
						}
					});

			HashMap<String, String> parms = new HashMap<String, String>();

			parms.put("IDAuftrag", v.getTag().toString());

			// Servers at 2.52 or later get the Auftrag_Change command, older ones Change. If
			// SendData returns false, the hourglass is hidden at once.
			if (clsStatic.Settings().ServerVersion() >= 2.52) {
				if (!mobjConnection.SendData("Auftrag_Change", parms)) {
					clsStatic.HideHourglass();
				}
			} else {
				if (!mobjConnection.SendData("Change", parms)) {
					clsStatic.HideHourglass();
				}
			}
		}
	}

	public void imgInfo_Click(View v) {
		Intent objIntent = new Intent(this, AuftragInfoActivity.class);
		objIntent.putExtra("IDAuftrag", v.getTag().toString());
		startActivity(objIntent);
	}

	public void btnMenuPicAbsenz_Click(View v) {
		Intent objIntent = new Intent(this, AbsenzActivity.class);
		startActivity(objIntent);
	}

	public void btnMenuPicAdd_Click(View v) {
		Intent objIntent = new Intent(this, AuftragAddActivity.class);
		startActivity(objIntent);
	}

	public void btnMenuPicSearch_Click(View v) {
		// Flips the stored flag; hiding the field while it holds text also reloads the unfiltered
		// overview.
		clsStatic.Settings().AuftragShowSearch(
				!clsStatic.Settings().AuftragShowSearch());
		SetVisibilityForSearch(clsStatic.Settings().AuftragShowSearch());
	}

	public void btnSearch_Click(View v) {
		Search();
	}

	private void LoadMoreData(Long lngFromID, ScrollDirectionEnum enmScrollDirection) {
		mobjConnection
				.setListener(new IConnectionListener() {
					@Override
					public void OnData(JSONObject jsonData,
							HashMap<String, clsRequestSettings> settings,
							ArrayList<UIText> helpTexts) {
						try {
							JSONArray jdatAuftraege = null;
							JSONObject jdatAuftrag = null;
							// An empty answer means that end has been reached: the marker there is
							// removed and EOF or BOF is set. mintLoadedRecords becomes 0, so a
							// later selection goes to the top.
							if (jsonData == null) {
								mintLoadedRecords = 0;
								switch (ScrollDirection) {
									case ScrollDirection_Down:
										mobjAdapter
												.remove(mobjAdapter
														.getItem(mobjAdapter
																.getCount() - 1));
										mblnEOF = true;
										break;
									case ScrollDirection_Up:
										mobjAdapter
												.remove(mobjAdapter
														.getItem(0));
										mblnBOF = true;
										break;
								}
							} else {
								// clsAuftrag arrives as an array for several entries or as a
								// single object for one; optJSONArray returns null in the single
								// case, and getJSONObject then reads the object.
								jdatAuftraege = jsonData
										.optJSONArray("clsAuftrag");

								if (jdatAuftraege == null) {
									jdatAuftrag = jsonData
											.getJSONObject("clsAuftrag");
									// One entry plus the Top marker gives 2.
									mintLoadedRecords = 2;
								} else {
									// In the array branch this object is not read further; the
									// loop uses the array.
									jdatAuftrag = jsonData
											.optJSONObject("clsAuftrag");
									mintLoadedRecords = jdatAuftraege.length() + 1;
								}

								switch (ScrollDirection) {
									case ScrollDirection_Down:
										// The Bottom marker is removed first, the page is
										// appended, and a new marker is added, so the marker stays
										// last.
										mobjAdapter
												.remove(mobjAdapter
														.getItem(mobjAdapter
																.getCount() - 1));
										if (jdatAuftraege == null) {
											AuftragEntity aeneu = new AuftragEntity();
											aeneu.Text = jdatAuftrag
													.getString("Text");
											aeneu.ID = jdatAuftrag
													.getLong("ID");
											aeneu.Background = getResources()
													.getDrawable(
															R.drawable.back_withaction);
											mobjAdapter.add(aeneu);
										} else {
											for (int i = 0; i < jdatAuftraege
													.length(); i++) {
												AuftragEntity aeneu = new AuftragEntity();
												aeneu.Text = jdatAuftraege
														.getJSONObject(i)
														.getString("Text");
												aeneu.ID = jdatAuftraege
														.getJSONObject(i)
														.getLong("ID");
												aeneu.Background = getResources()
														.getDrawable(
																R.drawable.back_withaction);
												mobjAdapter.add(aeneu);
											}
										}
										AuftragEntity aeBottom = new AuftragEntity();
										aeBottom.EntityType = AuftragEntity.EntityTypeEnum.EntityType_Bottom;
										mobjAdapter.add(aeBottom);
										break;
									case ScrollDirection_Up:
										// Each insert at 0 goes above the previous one, so the
										// array's first element ends just above the old entries
										// and its last element at the top; the new Top marker is
										// inserted last.
										mobjAdapter
												.remove(mobjAdapter
														.getItem(0));
										if (jdatAuftraege == null) {
											AuftragEntity aeneu = new AuftragEntity();
											aeneu.Text = jdatAuftrag
													.getString("Text");
											aeneu.ID = jdatAuftrag
													.getLong("ID");
											aeneu.Background = getResources()
													.getDrawable(
															R.drawable.back_withaction);
											mobjAdapter.insert(aeneu, 0);
										} else {
											for (int i = 0; i < jdatAuftraege
													.length(); i++) {
												AuftragEntity aeneu = new AuftragEntity();
												aeneu.Text = jdatAuftraege
														.getJSONObject(i)
														.getString("Text");
												aeneu.ID = jdatAuftraege
														.getJSONObject(i)
														.getLong("ID");
												aeneu.Background = getResources()
														.getDrawable(
																R.drawable.back_withaction);
												mobjAdapter.insert(aeneu, 0);
											}
										}
										AuftragEntity aeTop = new AuftragEntity();
										aeTop.EntityType = AuftragEntity.EntityTypeEnum.EntityType_Top;
										mobjAdapter.insert(aeTop, 0);
										break;
								}
							}
							// The list refresh and the release of mblnOnScroll run on the UI
							// thread; the upward case then restores the user's place.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									mobjAdapter.notifyDataSetChanged();
									mblnOnScroll = false;
									if (ScrollDirection == ScrollDirectionEnum.ScrollDirection_Up) {
										setSelection(mintLoadedRecords);
									}
								}
							});
						} catch (Exception e) {
							// Clearing the flag on failure lets the next scroll try again.
							mblnOnScroll = false;
							clsStatic.ReportMobileException(GetActivity(), e);
						}
					}

					@Override
					public void OnError(
							List<clsRequestError> lstrequesterrors) {
						mblnOnScroll = false;
						clsStatic.BasicErrorHandling(lstrequesterrors, GetActivity());
					}
				});

		HashMap<String, String> parms = new HashMap<String, String>();
		if (enmScrollDirection == ScrollDirectionEnum.ScrollDirection_Down) {
			parms.put("ScrollDown", Boolean.toString(true));
		} else {
			parms.put("ScrollDown", Boolean.toString(false));
		}
		parms.put("FromID", Long.toString(lngFromID));
		// The current search text is sent so the new page matches the filtered overview.
		parms.put("Search", ((EditText) findViewById(R.id.txtSearch)).getText()
				.toString());
		mobjConnection.SendData("GetOverviewNextRestricted", parms);
	}

	private void GetSecurity() {
		mobjConnection
				.setListener(new IConnectionListener() {

					@Override
					public void OnData(JSONObject jsonData,
							HashMap<String, clsRequestSettings> settings,
							ArrayList<UIText> helpTexts) {
						// The overview request is started before the buttons are adjusted; it
						// replaces this listener on the connection.
						GetOverview();

						ImageButton btnAdd = findViewById(R.id.btnMenuPicAdd);
						// A missing setting counts as not allowed, and the button is shown
						// disabled.
						if (settings.containsKey("AllowMenuAdd")) {

							if (settings.get("AllowMenuAdd").Value
									.equalsIgnoreCase("true") == true) {
								btnAdd.setImageDrawable(getResources()
										.getDrawable(R.mipmap.ic_menu_add));
								btnAdd.setEnabled(true);
							} else {
								btnAdd.setImageDrawable(getResources()
										.getDrawable(
												R.mipmap.ic_menu_add_disabled));
								btnAdd.setEnabled(false);
							}
						} else {
							btnAdd.setImageDrawable(getResources().getDrawable(
									R.mipmap.ic_menu_add_disabled));
							btnAdd.setEnabled(false);
						}

						ImageButton btnAbsenz = findViewById(R.id.btnMenuPicAbsenz);
						if (settings.containsKey("AllowMenuAbsenz")) {

							if (settings.get("AllowMenuAbsenz").Value
									.equalsIgnoreCase("true") == true && mblnAllowAbsenz == true) {
								btnAbsenz
										.setImageDrawable(getResources()
												.getDrawable(
														R.mipmap.ic_menu_absenz));

								btnAbsenz.setEnabled(true);
							} else {
								btnAbsenz.setImageDrawable(getResources()
										.getDrawable(
												R.mipmap.ic_menu_absenz_disabled));
								btnAbsenz.setEnabled(false);
							}
						} else {
							btnAbsenz.setImageDrawable(getResources()
									.getDrawable(
											R.mipmap.ic_menu_absenz_disabled));
							btnAbsenz.setEnabled(false);
						}
					}

					@Override
					public void OnError(
							List<clsRequestError> lstrequesterrors) {
						clsStatic.BasicErrorHandling(lstrequesterrors, GetActivity());
					}

				});
		mobjConnection.SendData("Auftrag_GetSecurity", null);
	}

	private void GetOverview() {
		mobjConnection
				.setListener(new IConnectionListener() {

					@Override
					public void OnData(JSONObject jsonData,
							HashMap<String, clsRequestSettings> settings,
							ArrayList<UIText> helpTexts) {
						ArrayList<AuftragEntity> aeListEntries = new ArrayList<AuftragEntity>();
						try {
							// The old adapter is emptied first, so a null answer leaves an empty
							// list.
							if (mobjAdapter != null) {
								mobjAdapter.clear();
								mobjAdapter.notifyDataSetChanged();
							}
							if (jsonData != null) {

								JSONArray jdatAuftraege = jsonData
										.optJSONArray("clsAuftrag");
								if (jdatAuftraege == null) {
									JSONObject jdatAuftrag = jsonData
											.getJSONObject("clsAuftrag");
									AuftragEntity aeneu = new AuftragEntity();
									aeneu.Text = jdatAuftrag.getString("Text");
									aeneu.ID = jdatAuftrag.getLong("ID");

									// Active entries get the back_withoutaction background; in the
									// array case the last active one sets mintScrollTo.
									if (jdatAuftrag.getBoolean("Active") == Boolean
											.valueOf(true)) {
										aeneu.Background = getResources()
												.getDrawable(
														R.drawable.back_withoutaction);
										mintScrollTo = 0;
									} else {
										aeneu.Background = getResources()
												.getDrawable(
														R.drawable.back_withaction);
									}

									aeListEntries.add(aeneu);
								} else {
									for (int i = 0; i < jdatAuftraege.length(); i++) {
										AuftragEntity aeneu = new AuftragEntity();
										aeneu.Text = jdatAuftraege
												.getJSONObject(i).getString(
														"Text");
										aeneu.ID = jdatAuftraege
												.getJSONObject(i).getLong("ID");

										if (jdatAuftraege.getJSONObject(i)
												.getBoolean("Active") == Boolean
												.valueOf(true)) {
											aeneu.Background = getResources()
													.getDrawable(
															R.drawable.back_withoutaction);
											mintScrollTo = i;
										} else {
											aeneu.Background = getResources()
													.getDrawable(
															R.drawable.back_withaction);
										}
										aeListEntries.add(aeneu);
									}
								}
								// add paging markers when the list may continue; a shorter list is
								// complete, and its ends stop paging as a reached end does
								mblnEOF = aeListEntries.size() < 60;
								mblnBOF = mblnEOF;
								if (aeListEntries.size() >= 60) {
									AuftragEntity aeTop = new AuftragEntity();
									aeTop.EntityType = AuftragEntity.EntityTypeEnum.EntityType_Top;
									aeListEntries.add(0, aeTop);
									AuftragEntity aeBottom = new AuftragEntity();
									aeBottom.EntityType = AuftragEntity.EntityTypeEnum.EntityType_Bottom;
									aeListEntries.add(aeBottom);
								}

								// A new adapter each time keeps paging state tied to this answer's
								// list.
								mobjAdapter = new AuftragArrayAdapter(
										AuftragActivity.this, aeListEntries);
								setListAdapter(mobjAdapter);
								AuftragActivity.this.setSelection(mintScrollTo);
								mblnOnScroll = false;
							} else {
								// With no data there is nothing to page, so scrolling is released
								// at once.
								mblnOnScroll = false;
							}
						} catch (Exception e) {
							clsStatic.ReportMobileException(GetActivity(),e);
						} finally {
							clsStatic.HideHourglass();
						}
					}

					@Override
					public void OnError(
							List<clsRequestError> lstrequesterrors) {
						clsStatic.BasicErrorHandling(lstrequesterrors, GetActivity());
					}

				});

		HashMap<String, String> parms = new HashMap<String, String>();
		parms.put("Search", ((EditText) findViewById(R.id.txtSearch)).getText()
				.toString());
		// Edit mode adds IDAuftrag and uses its own command; both variants send the search text.
		if (activity.equals("Edit")) {
			parms.put("IDAuftrag",IDAuftrag);
			mobjConnection.SendData("GetOverviewRestrictedEdit", parms);
		} else {
			mobjConnection.SendData("GetOverviewRestricted", parms);
		}
	}

	/**
	 * Showing the field restores the stored search text. Hiding it clears the field and the stored
	 * text and reloads the overview, but only if text was present; an empty field causes no
	 * request.
	 */
	private void SetVisibilityForSearch(boolean blnChangedStatus) {
		TextView txtSuche = findViewById(R.id.txtSearch);
		if (blnChangedStatus) {
			txtSuche.setText(clsStatic.Settings().AuftragSearchString());
			txtSuche.setVisibility(View.VISIBLE);
			findViewById(R.id.btnSearch).setVisibility(View.VISIBLE);
			((ImageButton) findViewById(R.id.btnMenuPicSearch))
					.setImageDrawable(getResources().getDrawable(
							R.mipmap.ic_menu_search_hide));
		} else {
			if (!txtSuche.getText().toString().equals("")) {
				clsStatic.ShowHourglass(this);
				txtSuche.setText("");
				clsStatic.Settings().AuftragSearchString("");
				GetOverview();
			}
			((ImageButton) findViewById(R.id.btnMenuPicSearch))
					.setImageDrawable(getResources().getDrawable(
							R.mipmap.ic_menu_search_show));
			txtSuche.setVisibility(View.GONE);
			findViewById(R.id.btnSearch).setVisibility(View.GONE);
		}
	}

	private void Search() {
		clsStatic.ShowHourglass(this);
		// The search text is stored in Settings so SetVisibilityForSearch can restore it later.
		clsStatic.Settings().AuftragSearchString(
				((EditText) findViewById(R.id.txtSearch)).getText().toString());

		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the soft keyboard when the input method service is available.
		if (imm != null) {
			imm.hideSoftInputFromWindow(txtSearch.getWindowToken(), 0);
		}
		GetOverview();
	}

	/**
	 * Inside the anonymous listeners, this refers to the listener, so they use this method to
	 * reach the activity.
	 */
	private Activity GetActivity(){
		return this;
	}

	/**
	 * ScrollDirection_None holds until the first page load; the answer switches in LoadMoreData
	 * handle only Down and Up.
	 */
	private enum ScrollDirectionEnum {
		ScrollDirection_None, ScrollDirection_Down, ScrollDirection_Up
	}
}
