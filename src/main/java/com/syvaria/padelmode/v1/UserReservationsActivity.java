/*
 * Shows the signed-in user's bookings in an upcoming list and a past list, and offers actions on
 * upcoming ones. onCreate shows a loading indicator and calls loadReservations. That method
 * fetches the booking array, sorts each entry into the future or past field by its start moment,
 * and hands both lists to loadReservationList for display. Tapping an upcoming row opens an
 * options dialog: dial the club, cancel, email, open the search screen, or open an external share
 * link. cancelBooking deletes the booking on the server and, on success, reloads the lists. The
 * click handler reads the two shared lists by row position, so they must stay in step with the
 * adapters shown.
 */
package com.syvaria.padelmode.v1;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.syvaria.padelmode.R;
import com.syvaria.padelmode.adapters.ReservationListAdapter;
import com.syvaria.padelmode.objects.ACUserProfile;
import com.syvaria.padelmode.support.Globals;
import com.syvaria.padelmode.support.HttpWrapper;
import com.syvaria.padelmode.support.PostRequest;
import com.syvaria.padelmode.support.SideBarActivity;

import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserReservationsActivity extends SideBarActivity {

	
	/**
	 * Bookings whose start is now or later. Rows of the upcoming list map to this list by index.
	 */
	ArrayList<JSONObject> future = new ArrayList<JSONObject>();
	/**
	 * Bookings whose start has already passed. Rows of the past list map to this list by index.
	 */
	ArrayList<JSONObject> past = new ArrayList<JSONObject>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_user_reservations);
		
		this.getTextView(R.id.menu_title).setText("As minhas reservas");
		// Both request callbacks in loadReservations hide this indicator. The early return for a
		// missing profile does not.
		this.showLoading(R.string.reservations_loading_title, R.string.reservations_loading_message);
		this.loadReservations();
		
		
	 
		getListView(R.id.reservations_future).setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        @Override
	        public void onItemClick(AdapterView<?> a, View v, int position, long id) { 
	          onReservationClicked(position, true);
	        }
	    });
		
		getListView(R.id.reservations_past).setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        @Override
	        public void onItemClick(AdapterView<?> a, View v, int position, long id) { 
	          onReservationClicked(position, false);
	        }
	    });
		
	}
	
	
	void loadReservations() {
		// Without a stored profile the screen shows an error and finishes, and no request is sent.
		ACUserProfile userProfile = (ACUserProfile)Globals.get("user_profile");
		
		if (userProfile == null) {
			this.showErrorAndFinish(getResources().getString(R.string.edit_profile_no_user_error));
			return;
		}
		
		 
		// Fetches the booking list for this app id. The success body is expected to be a JSON
		// array of booking objects.
		HttpWrapper.get(Globals.api("booking") + "?app_id=" + Globals.APP_ID, null, new PostRequest.PostRequestDelegateImp() {
			
			@Override
			public void onSuccess(String response, String identifier) {
				
				hideLoading();
				Log.i("[BOOKINGS]", response); 
				try {
					// Clearing before parsing keeps a reload, such as the one after a cancel, from
					// duplicating rows. If the body is not an array, the outer catch then renders
					// both lists empty.
					future.clear();
					past.clear();
					JSONArray bookings = new JSONArray(response);
					
					for (int i=0;i<bookings.length();i++) {
						// A booking that is not an object or lacks day or start_time is skipped
						// silently. An unparsable date is logged and skipped.
						try {
							
							JSONObject booking = bookings.getJSONObject(i);
							// The day and start_time values are joined with a space and parsed to
							// minute precision. For example, a start_time of "18:30" becomes 18:30
							// of that day in the device's default time zone.
							Date bookingDate = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(booking.getString("day") + " " + booking.getString("start_time"));
							
							// A booking starting exactly now counts as upcoming. Before, equal and
							// after cover every case, so each parsed booking lands in exactly one
							// list.
							if (new Date().before(bookingDate) || new Date().equals(bookingDate)) {
								future.add(booking);
							} else if (new Date().after(bookingDate)) {
								past.add(booking);
							}
							
								
						} catch (JSONException e) { }
						 catch (ParseException e) {
							 
							Log.e("[BOOKINGS]", "Error parsing date");
						}
					}
					
					// Rebuilds both adapters from the freshly filled lists so that row positions
					// match the lists the click handler reads.
					loadReservationList();
					
					if (future.size() == 0) {
						
						getListView(R.id.reservations_future).setVisibility(View.GONE);
						getTextView(R.id.reservations_future_empty).setVisibility(View.VISIBLE);
					} else {
						getListView(R.id.reservations_future).setVisibility(View.VISIBLE);
						getTextView(R.id.reservations_future_empty).setVisibility(View.GONE);
						
					}
					
					if (past.size() == 0) {
						getListView(R.id.reservations_past).setVisibility(View.GONE);
						getTextView(R.id.reservations_past_empty).setVisibility(View.VISIBLE);
					} else {
						getListView(R.id.reservations_past).setVisibility(View.VISIBLE);
						getTextView(R.id.reservations_past_empty).setVisibility(View.GONE);
						
					}
					
				} catch (JSONException e) {
					// The lists were cleared before parsing, so this shows both empty
					// placeholders.
					loadReservationList();
				}
				
			}
			
			@Override
			public void onFailure(String error, String identifier) {
				// On failure the lists keep their previous contents, and the user sees no message.
				hideLoading();
				Log.e("[BOOKINGS]", error); 
				
			}
		});
	}
	
	
	/**
	 * Opens the action dialog for a tapped row. Only upcoming bookings get one. The future flag
	 * picks the list and also guards the cancel option.
	 */
	void onReservationClicked(int position, final boolean future) {
		
		// position comes straight from the tapped list, so it indexes the matching field.
		ArrayList<JSONObject> bookings = future ? this.future : past;
		final JSONObject booking = bookings.get(position);
		
		String[] options = getResources().getStringArray(R.array.reservations_options_future);
		
		// Past bookings have no actions, so nothing opens.
		if (!future) {
			return;
		}
		
		try {
			// A booking whose status is the string "3" gets no dialog. A missing status is ignored
			// and the dialog still opens.
			if (booking.getString("status").equals("3")) {
				return;
			}
		} catch (JSONException e1) { }
		
		// Option labels come from a string array. Indices 0 to 4 are handled below by position, so
		// the array order must match these branches.
		ArrayAdapter<String> adapter = new ArrayAdapter<String> (this, android.R.layout.simple_list_item_1, options);

		new AlertDialog.Builder(this).setAdapter(adapter, new DialogInterface.OnClickListener() {

		    @Override
		    public void onClick(DialogInterface dialog, int which) {

		    	// Index 1 asks for confirmation and appends the booking's cancel policy text to
		    	// the question.
		    	if (which == 1 && future) {
		    		
					new AlertDialog.Builder(self)
					.setMessage(getResources().getString(R.string.reservations_cancelled_are_you_sure) + "\n\n" + Globals.getStringFromObject(booking, "cancel_policy"))
					.setTitle("Cancelamento de reserva")
					.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) { 
							// Cancelling runs only after the user explicitly confirms.
							cancelBooking(booking);
							
							dialog.dismiss();
							
						}
					
					}).setNeutralButton("Ligar para o campo", new DialogInterface.OnClickListener() 
					{
						@Override
						public void onClick(DialogInterface dialog, int which) 
						{

							// The neutral button dials the club. ACTION_DIAL opens the dialer with
							// the number filled in but does not place the call.
							String phone = "tel:" + Globals.getStringFromObject(booking, "club_phone"); 
							Intent intent = new Intent(Intent.ACTION_DIAL);
					        intent.setData(Uri.parse(phone));
					        startActivity(intent);

						}
							
					}).setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) { 
							dialog.dismiss();
							
						}
						
						
					}).show();
		    		
		    	} 
						
					
		    	
		    	else if (which == 2) {
		    		
	    			try
	    			{
	    			    Intent intent = new Intent(android.content.Intent.ACTION_SEND);

	    			    // This MIME type narrows the chooser to email apps. If none is installed,
	    			    // the catch below shows a toast.
	    			    intent.setType("message/rfc822");
	    			    intent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.booking_share_fb_caption));
	    			    intent.putExtra(android.content.Intent.EXTRA_TEXT, 
	    		    			 getResources().getString(R.string.booking_share_fb_description) + ": " +
	    		    			 booking.getString("club_name") + " - " + booking.getString("day") + " " +
	    		    			 booking.getString("start_time") + " - " + booking.getString("end_time"));
	    			    
	    			    startActivity(Intent.createChooser(intent, "Email..."));
	    			    
	    			}
	    			catch (JSONException e) { }
	    			catch (ActivityNotFoundException ex)
	    			{
	    			    Toast.makeText(self, getResources().getString(R.string.credits_share_no_email_clients), Toast.LENGTH_LONG).show();
	    			} 
		    		
		    	}
		    	
		    	else if (which == 4) {
		    		
		    		// Index 4 builds a share URL with URL-encoded text parameters and opens it.
		    		// Any failure, such as a missing key or an encoding error, is ignored.
		    		try {
		    			// Facebook feed dialog with the booking details
		    			String url = "http://www.facebook.com/dialog/feed?app_id=YOUR_FACEBOOK_APP_ID&link=http://www.booking.example/" +
    			            "&picture=http://www.booking.example/api/get_court_picture/" + booking.getString("court_id") +
    			            "&name=" + URLEncoder.encode("Reservei um campo atraves da Example Bookings", "utf-8") + 
    			            "&caption=" + URLEncoder.encode("Reservei um campo atraves da Example Bookings", "utf-8") +
    			            "&description=" + 
    			            URLEncoder.encode(getResources().getString(R.string.booking_share_fb_description) + ": " + booking.getString("club_name") +
    			            " - " + booking.getString("day") + " " + booking.getString("start_time") + " - " + booking.getString("end_time"), "utf-8") + 
    			            "&redirect_uri=http://www.booking.example" +
    			            "&display=popup";
		    			openExternalLink(url); 
		    		} catch (Exception ee) {}
	    		 
	    		
		    	}
		    	
		    	
		    	
	    		else {
	    		
			    	try {
				    	// Index 0 uses getString, so a missing club_phone throws and the catch
				    	// ends without dialing.
				    	if (which == 0) {
		
							String phone = "tel:" + booking.getString("club_phone"); 
							 Intent intent = new Intent(Intent.ACTION_DIAL);
					         intent.setData(Uri.parse(phone));
					         startActivity(intent);
				    	}
				    	
				    	else if (which == 3) {
				    		
				    		// Passes the club name, the whole booking as JSON text and its
				    		// coordinates. Note that the lng key is sent under the extra "lon".
				    		Intent intent = new Intent(self, SearchActivity.class);
				    		intent.putExtra("field", booking.getString("club_name"));
				    		intent.putExtra("booking", booking.toString());
				    		intent.putExtra("lat", booking.getDouble("lat"));
				    		intent.putExtra("lon", booking.getDouble("lng"));
				    		
				    		startActivity(intent);
				    		
				    	}
			    	} catch (JSONException e) { }
	    		}
		    	
		        // Runs after every branch, so the options dialog always closes on a choice.
		        dialog.dismiss();

		    }
		}).setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				
			}
		}).setTitle(getResources().getString(R.string.reservations_dialog_title) + Globals.getStringFromObject(booking, "id"))
		
		.setCancelable(false)
		.show();

	}
	
	
	/**
	 * Deletes the booking on the server and, on success, refetches so the lists reflect the
	 * change.
	 */
	void cancelBooking(JSONObject booking) {
		this.showLoading("A cancelar...", "A cancelar a sua reserva, por favor aguarde...");
		 
		try {
			// The booking id goes into the path of a DELETE request.
			HttpWrapper.delete(Globals.api("booking/" + booking.getString("id")), null, new PostRequest.PostRequestDelegateImp() {
				
				@Override
				public void onSuccess(String response, String identifier) {
					
					hideLoading();
					
					try {
						JSONObject res = new JSONObject(response);
						
						// A reply counts only if it has both booking and status. A status of
						// "error" shows the server's error text, and any other status is treated
						// as success.
						if (res.has("booking") && res.has("status")) {
							if (res.get("status").equals("error")) {
								showError(res.getString("error"));
							} else {
								showSuccess(getResources().getString(R.string.reservations_cancelled_success));
								loadReservations();
							}
						} else { 
							showError(getResources().getString(R.string.field_prebooking_error));
						}
						
					} catch (JSONException e) {
						// A body that is not JSON is logged and reported with the generic error.
						Log.e("[BOOKING]", response);
						showError(getResources().getString(R.string.field_prebooking_error));
					}
					
				}
				
				@Override
				public void onFailure(String error, String identifier) {
					hideLoading();
					showError(getResources().getString(R.string.field_prebooking_error));
					
				}
			});
			
		} catch (JSONException e1) { }
		
		
	}
	
	/**
	 * Toggles each list against its empty placeholder, then attaches new adapters over the shared
	 * lists.
	 */
	void loadReservationList() {
		
		
		if (future.size() == 0) {
			getListView(R.id.reservations_future).setVisibility(View.GONE);
			getTextView(R.id.reservations_future_empty).setVisibility(View.VISIBLE);
		} else {
			getListView(R.id.reservations_future).setVisibility(View.VISIBLE);
			getTextView(R.id.reservations_future_empty).setVisibility(View.GONE);
			
		}
		
		if (past.size() == 0) {
			getListView(R.id.reservations_past).setVisibility(View.GONE);
			getTextView(R.id.reservations_past_empty).setVisibility(View.VISIBLE);
		} else {
			getListView(R.id.reservations_past).setVisibility(View.VISIBLE);
			getTextView(R.id.reservations_past_empty).setVisibility(View.GONE);
			
		}
		

		// New adapters are built on every call rather than updating existing ones.
		ReservationListAdapter future_adapter = new ReservationListAdapter(this, future);
		ReservationListAdapter past_adapter = new ReservationListAdapter(this, past);
	    
		getListView(R.id.reservations_future).setAdapter(future_adapter);
		getListView(R.id.reservations_past).setAdapter(past_adapter);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_user_reservations, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The settings item is consumed without any action. Other items go to the superclass.
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
}
