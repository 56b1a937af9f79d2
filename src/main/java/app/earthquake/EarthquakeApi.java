/*
 * Talks to an earthquake web service through OkHttp, using a primary base URL and a backup base
 * URL read from system properties. The search and recent-quake fetches first try the primary
 * server with short timeouts. On any exception or unusable reply they call themselves once more
 * against the backup, with longer timeouts. Both unwrap an optional marker-delimited payload and
 * parse it with Earthquake.parseList. Notification registration runs on a background thread
 * guarded by the single-permit updateLock, which updateNotifications releases as it finishes,
 * skips or gives up on a request.
 */
package app.earthquake;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.evlalor.myearthquakealertspro.R;

import androidx.core.app.NotificationManagerCompat;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import quake.Earthquake;
import quake.SavedLocation;

public class EarthquakeApi {

	public static long latestNearbyQuakeTime = 0;
	
	/**
	 * Returns quakes whose calendar day falls between startDate and endDate, inclusive. It returns
	 * null when the backup attempt also fails. Any exception on the primary attempt leads to
	 * exactly one recursive call with fallback true.
	 */
	public static ArrayList<Earthquake> searchEarthquakes(Context context,Date startDate,Date endDate,String country,int magnitude,boolean fallback){
		try{
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(startDate);
			// Widens the request by one day on each side, so quakes whose date differs between
			// time zones still come back. The filter below restores the exact range: start day 10
			// and end day 12 request days 9 to 13.
			calendar.add(Calendar.DATE,-1);
			Date fromDate = calendar.getTime();
			calendar.setTime(endDate);
			calendar.add(Calendar.DATE, 1);
			Date toDate = calendar.getTime();
			
			String body = "";
			// The bounds are formatted in the device's default time zone, both for the request and
			// for the filter below.
			SimpleDateFormat simpleDate =  new SimpleDateFormat("yyyy-MM-dd",Locale.US);	
	    	System.err.println("Search from: " + simpleDate.format(fromDate));
	    	System.err.println("Search to: " + simpleDate.format(toDate));
			FormBody formBody = new FormBody.Builder()
					.add("dateFrom", simpleDate.format(fromDate))
					.add("dateTo", simpleDate.format(toDate))
					.add("region", country)
					.add("magnitude", String.valueOf(magnitude))
					.build();
			
			OkHttpClient client;
			Request request;
			
			// The primary attempt uses shorter timeouts so that a slow server hands over to the
			// backup sooner.
			if(!fallback){
				client = new OkHttpClient.Builder()
						.connectTimeout(8, TimeUnit.SECONDS)
						.writeTimeout(12, TimeUnit.SECONDS)
						.readTimeout(12, TimeUnit.SECONDS)
						.build();
				// The App-Request-Time header carries the current time in whole seconds since the
				// epoch.
				request = new Request.Builder()
				        .url(System.getProperty("earthquake.api", "https://api.example") + "/app-apis/earthquakes/search.php")
				        .header("App-User-ID",UserIdentity.getUserId(context))
				        .header("App-Request-Time",String.valueOf(System.currentTimeMillis() / 1000L))
				        .post(formBody)
				        .build();
			}else{
				client = new OkHttpClient.Builder()
						.connectTimeout(15, TimeUnit.SECONDS)
						.writeTimeout(25, TimeUnit.SECONDS)
						.readTimeout(25, TimeUnit.SECONDS)
						.build();
				request = new Request.Builder()
				        .url(System.getProperty("earthquake.backup", "https://backup-api.example") + "/app-apis/earthquakes/search.php")
				        .header("App-User-ID",UserIdentity.getUserId(context))
				        .header("App-Request-Time",String.valueOf(System.currentTimeMillis() / 1000L))
				        .post(formBody)
				        .build();
			}
			
		    Response response;
		    try{
		    	// A network failure leaves response null. Reading the body then throws and yields
		    	// an empty body, which is rejected below and sends the call to the backup.
		    	response = client.newCall(request).execute();
		    }catch(Exception e2){
		    	response = null;
		    	e2.printStackTrace();
		    }
		    try{
		    	body = response.body().string();
		    }catch(Exception e2){
		    	body = "";
		    	e2.printStackTrace();
		    }
		    try{
		    	response.close();
		    }catch(Exception e2){e2.printStackTrace();}
		    
		    // When both markers are present, only the text between them is kept; the +20 skips the
		    // 20-character start marker. With only one marker present, the body is used unchanged.
		    if(body.contains("<--STARTOFCONTENT-->") && body.contains("<--ENDOFCONTENT-->")){
    			String str = body.substring(body.indexOf("<--STARTOFCONTENT-->")+20);
    			body = str.substring(0,str.indexOf("<--ENDOFCONTENT-->"));
    		}
		    
		    // An empty body throws so that the catch below can retry on the backup.
		    if(body.length()==0) throw new Exception("Invalid JSON");
		    
		    ArrayList<Earthquake> results = Earthquake.parseList(context, body);
		    ArrayList<Earthquake> filtered = new ArrayList<Earthquake>();
		    
		    // Quake dates are formatted in UTC when the time-type preference is set, and in the
		    // device zone otherwise. The bounds above always use the device zone.
		    SimpleDateFormat simpleDate2 =  new SimpleDateFormat("yyyy-MM-dd",Locale.US);
		    if(AppPreferences.isTimeType(context)){
		    	simpleDate2.setTimeZone(TimeZone.getTimeZone("UTC"));
		    }
		    
		    for(Earthquake earthquake : results){
		    	String dateStr = simpleDate2.format(earthquake.getTime());
		    	// Comparing yyyy-MM-dd strings gives chronological order for four-digit years. "<
		    	// 1" means on or before the end day. For start day 10 and end day 12, a quake on
		    	// day 9, fetched by the widened window, is dropped, while one on day 12 is kept.
		    	if(dateStr.compareTo(simpleDate.format(startDate)) >= 0 && dateStr.compareTo(simpleDate.format(endDate)) < 1){
		    		filtered.add(earthquake);
		    	}
		    }
		    
			// If parseList returned null, the loop above throws, and that also routes to the
			// backup.
			return filtered;
		}catch(Exception e){
			// Only the primary attempt retries, so the recursion is at most one level deep.
			if(!fallback){
				return searchEarthquakes(context,startDate,endDate,country,magnitude,true);
			}
		}
		return null;
	}
	
	/**
	 * Set by fetchRecentEarthquakes before its request runs. It records which server was last
	 * tried, not whether that server answered.
	 */
	private static boolean usingFallbackServer = false;
	
	public static ArrayList<Earthquake> fetchRecentEarthquakes(Context context,boolean fallback){
		try{
			String body = "";
			
			double hours = 24.0;
			try{
				hours = AppPreferences.getRecentNumberOfHours(context);
				// "!(hours > 0.0)" also catches NaN, so zero, negative or NaN preferences all
				// become 24.
				if(!(hours > 0.0)) hours = 24.0;
			}catch(Exception e3){e3.printStackTrace();}
			
			// "%.0f" rounds to a whole number of hours, so 1.5 is sent as "2". The backup URL
			// below carries no h parameter.
			String url = String.format(Locale.ENGLISH,"%sget-recent.php?h=%.0f",System.getProperty("earthquake.api", "https://api.example") + "/app-apis/earthquakes/",hours);
			
			OkHttpClient client  = null;
			Request request = null;
			
			if(!fallback){
				client = new OkHttpClient.Builder()
						.connectTimeout(5, TimeUnit.SECONDS)
						.writeTimeout(10, TimeUnit.SECONDS)
						.readTimeout(10, TimeUnit.SECONDS)
						.build();
				request = new Request.Builder()
				        .url(url)
				        .header("App-User-ID",UserIdentity.getUserId(context))
						.header("App-Request-Time",String.valueOf(System.currentTimeMillis() / 1000L))
				        .build();
				usingFallbackServer = false;
			}else{
				client = new OkHttpClient.Builder()
						.connectTimeout(12, TimeUnit.SECONDS)
						.writeTimeout(20, TimeUnit.SECONDS)
						.readTimeout(20, TimeUnit.SECONDS)
						.build();
				request = new Request.Builder()
				        .url(System.getProperty("earthquake.backup", "https://backup-api.example") + "/app-apis/earthquakes/get-recent.php")
				        .header("App-User-ID",UserIdentity.getUserId(context))
						.header("App-Request-Time",String.valueOf(System.currentTimeMillis() / 1000L))
				        .build();
				usingFallbackServer = true;
			}
				
		    Response response;
		    try{
		    	response = client.newCall(request).execute();
		    }catch(Exception e2){
		    	response = null;
		    	e2.printStackTrace();
		    }
		    try{
		    	body = response.body().string();
		    }catch(Exception e2){
		    	body = "";
		    	e2.printStackTrace();
		    }
		    try{
		    	// A positive numeric Server-Timestamp header is passed to Clock.setServerTime. A
		    	// missing, non-numeric or zero value is ignored, and so is a null response, whose
		    	// exception is caught here.
		    	String timestampStr = response.header("Server-Timestamp","");
		    	if(timestampStr != null && timestampStr.length() > 0){
		    		long time = Long.parseLong(timestampStr);
		    		if(time > 0L){
		    			Clock.setServerTime(time);
		    		}
		    	}
		    }catch(Exception e3){e3.printStackTrace();}
		    try{
		    	response.close();
		    }catch(Exception e2){e2.printStackTrace();}
		    
		    if(body.contains("<--STARTOFCONTENT-->") && body.contains("<--ENDOFCONTENT-->")){
    			String str = body.substring(body.indexOf("<--STARTOFCONTENT-->")+20);
    			body = str.substring(0,str.indexOf("<--ENDOFCONTENT-->"));
    		}
		    
		    if(body.length()==0) throw new Exception("Invalid JSON");
		    ArrayList<Earthquake> list = Earthquake.parseList(context, body);
		    // A null parse result is treated like an empty body and triggers the backup attempt.
		    if(list == null) throw new Exception("Invalid JSON");
		    
			return list;
		}catch(Exception e){
			// The backup attempt returns null rather than retrying again.
			if(!fallback)
				return fetchRecentEarthquakes(context,true);
			else
				return null;
		}
	}
	
	public static boolean isUsingFallbackServer(){
		return usingFallbackServer;
	}
	
	/**
	 * Has one permit, so only one notification update runs at a time. Each update thread acquires
	 * it and blocks until the previous update has released it.
	 */
	private static Semaphore updateLock;
	public static void startNotificationUpdate(final Context context){
		try{
			// Posting to the main looper runs the lazy creation of updateLock on a single thread,
			// so callers on different threads cannot create two semaphores.
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable(){
				@Override
				public void run() {
					try{
						if(updateLock == null){
							updateLock = new Semaphore(1);
						}
						// The blocking network calls run off the main thread.
						Thread updateThread = new Thread(new Runnable(){
							@Override
							public void run() {
								try{
									updateLock.acquire();
									
									// Update using first server
									try{
										// A false result means the primary request failed while
										// still holding the permit, so the backup call reuses that
										// same permit.
										if(!updateNotifications(context,false)){
											// Update using second server
											updateNotifications(context,true);
										}
									}catch(Exception e){
										// updateNotifications threw before releasing, so the
										// permit is released here to let later updates proceed.
										e.printStackTrace();
										try{
											updateLock.release();
										}catch(Exception e2){
											e2.printStackTrace();
										}
									}
									
								}catch(Exception e){e.printStackTrace();}
							}
						});
						updateThread.start();
					}catch(Exception e){
						e.printStackTrace();
					}
					
				}
			});
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Expects the caller to hold updateLock's permit. Returns true when nothing needs sending or
	 * when the server accepts, and false when a request fails. It releases the permit on every
	 * path except a failed primary attempt, so that the backup attempt can follow.
	 */
	public static boolean updateNotifications(final Context context,boolean fallback){
		String pushID=AppPreferences.getPushId(context);
		// Without a push ID there is nothing to register. Returning true also prevents a backup
		// attempt.
		if(pushID.length()==0){
			try{
				updateLock.release();
			}catch(Exception e2){e2.printStackTrace();}
			return true;
		}
		
		System.err.println("UPDATE NOTIFICATIONS");
		
		double minimumMagnitude = AppPreferences.getNotificationMagnitude(context);
		double notificationDistance = AppPreferences.getNotificationDistance(context);
		AppPreferences.Region region = AppPreferences.getMyRegion(context);
		AppPreferences.NotificationType notificationType = AppPreferences.getNotificationType(context);
		String oldPushID = PushRegistrar.getOldRegistrationId(context);
		
		// Region values not listed leave the name empty.
		String regionName = "";
		if(region == AppPreferences.Region.NORTH_AMERICA){
			regionName = "North America";
		}else if(region == AppPreferences.Region.SOUTH_AMERICA){
			regionName = "South America";
		}else if(region == AppPreferences.Region.EUROPE){
			regionName = "Europe";
		}else if(region == AppPreferences.Region.OCEANIA){
			regionName = "Oceania";
		}else if(region == AppPreferences.Region.ASIA){
			regionName = "Asia";
		}else if(region == AppPreferences.Region.AFRICA){
			regionName = "Africa";
		}
		String countryCode = AppPreferences.getMyCountry(context);
		String stateCode = AppPreferences.getMyState(context);
		// Any notification type not matched below is sent as "nearby".
		String notificationTypeStr = "none";
		if(notificationType == AppPreferences.NotificationType.ALL_REGIONS){
			notificationTypeStr = "all_regions";
		}else if(notificationType == AppPreferences.NotificationType.MY_REGION){
			notificationTypeStr = "my_region";
		}else if(notificationType == AppPreferences.NotificationType.NONE){
			notificationTypeStr = "none";
		}else if(notificationType == AppPreferences.NotificationType.MY_COUNTRY){
			notificationTypeStr = "my_country";
		}else if(notificationType == AppPreferences.NotificationType.MY_STATE){
			notificationTypeStr = "my_state";
		}else if(notificationType == AppPreferences.NotificationType.WITHIN_DISTANCE){
			notificationTypeStr = "within_distance";
		}else{
			notificationTypeStr = "nearby";
		}
		
		// When notifications are switched off at the system level, the server is told "none",
		// whatever the preference says.
		if(!NotificationManagerCompat.from(context).areNotificationsEnabled()){
			notificationTypeStr = "none";
		}
		
		// The state is only sent for the US. MY_STATE forces the country to US, and any other
		// country clears the state.
		if(notificationType == AppPreferences.NotificationType.MY_STATE){
			countryCode = "US";
		}else{
			if(!countryCode.equals("US")){
				stateCode = "";
			}
		}
		
		Location location = LocationManager.getInstance().getSavedLocation(context);
		Location lastSentLocation = LocationManager.getInstance().getSentLocation(context);
		// A custom saved location replaces the device location. Only its latitude and longitude
		// are copied into a fresh Location.
		SavedLocation customLocation = LocationManager.getCustomLocation(context);
		if(customLocation != null){
			location = new Location("");
			location.setLatitude(customLocation.getLatitude());
			location.setLongitude(customLocation.getLongitude());
		}
		
		try{
			// "North America" becomes "North+America", and the form takes it as already encoded.
			regionName = URLEncoder.encode(regionName,"UTF-8");
		}catch(Exception e2){}
		boolean needUpdate = false;
		if(location != null && lastSentLocation != null){
			// Only resend when the location has moved noticeably
			double devLat = Math.abs(location.getLatitude() - lastSentLocation.getLatitude());
			double devLon = Math.abs(location.getLongitude() - lastSentLocation.getLongitude());
			// The location is resent when either coordinate moved 0.04 degrees or more. A latitude
			// change of 0.03 with a longitude change of 0.05 triggers a resend. With no location
			// at all, needUpdate stays false.
			if(!(devLat < 0.04 && devLon < 0.04)){
				needUpdate = true;
			}
		}else if(location != null){
			needUpdate = true;
		}
		
		String lang = null;
		try{
			lang = context.getString(R.string.notification_language);
		}catch(Exception e3){e3.printStackTrace();}
		// Falls back to "en" when the string resource cannot be read.
		if(lang == null) lang = "en";
		
		// A request is sent only when the location moved or the settings changed. Otherwise the
		// else branch releases the permit and reports success.
		if(needUpdate || AppPreferences.hasSettingsChanged(context)){
			
			AppPreferences.DistanceUnit distanceUnit = AppPreferences.getDistanceUnit(context);
			// "1" is sent unless the distance unit is miles.
			String metricSystem = "1";
			if(distanceUnit == AppPreferences.DistanceUnit.DISTANCE_MILES){
				metricSystem = "0";
			}
			
			String url;
			try{
				// The settings are captured before sending and saved only after the server replies
				// "1".
				Map<String,String> notificationSettings = AppPreferences.getNotificationSettings(context);
				
				// The region uses addEncoded because regionName was URL-encoded above and must not
				// be encoded twice.
				FormBody.Builder bodyBuilder = new FormBody.Builder()
						.add("minimumMagnitude", String.valueOf(minimumMagnitude))
						.add("notificationDistance", String.valueOf(notificationDistance))
						.addEncoded("region", regionName)
						.add("country", countryCode)
						.add("state", stateCode)
						.add("notificationType", notificationTypeStr)
						.add("pushID", pushID)
						.add("type", "pro")
						.add("os", "android")
						.add("metricSystem", metricSystem)
						.add("lang", lang)
						.add("notificationVersion", "2");
				if(location != null){
					bodyBuilder.add("lat", String.valueOf(location.getLatitude()));
					bodyBuilder.add("long", String.valueOf(location.getLongitude()));
				}
				if(oldPushID.length() > 0){
					bodyBuilder = bodyBuilder.add("oldID", oldPushID);
				}
				if(customLocation != null){
					try{
						// Only the part before the first comma is sent, so "Springfield, Region"
						// becomes "Springfield".
						bodyBuilder = bodyBuilder.add("customLocationName", customLocation.getName().split(",")[0]);
					}catch(Exception e2){e2.printStackTrace();}
				}
				FormBody formBody = bodyBuilder.build();
				
				OkHttpClient client;
				Request request;
				if(!fallback){
					client = new OkHttpClient.Builder()
							.connectTimeout(6, TimeUnit.SECONDS)
							.writeTimeout(10, TimeUnit.SECONDS)
							.readTimeout(10, TimeUnit.SECONDS)
							.build();
					url = System.getProperty("earthquake.api", "https://api.example") + "/app-apis/earthquakes/notifications.php";
					request = new Request.Builder()
					        .url(url)
					        .header("App-User-ID",UserIdentity.getUserId(context))
							.header("App-Request-Time",String.valueOf(System.currentTimeMillis() / 1000L))
					        .post(formBody)
					        .build();
				}else{
					client = new OkHttpClient.Builder()
							.connectTimeout(12, TimeUnit.SECONDS)
							.writeTimeout(20, TimeUnit.SECONDS)
							.readTimeout(20, TimeUnit.SECONDS)
							.build();
					url = System.getProperty("earthquake.backup", "https://backup-api.example") + "/app-apis/earthquakes/notifications.php";
					request = new Request.Builder()
					        .url(url)
					        .header("App-User-ID",UserIdentity.getUserId(context))
							.header("App-Request-Time",String.valueOf(System.currentTimeMillis() / 1000L))
					        .post(formBody)
					        .build();
				}
				// A network or body failure here jumps to the catch below.
				Response response = client.newCall(request).execute();
				String reply = response.body().string();
				try{
			    	response.close();
			    }catch(Exception e2){e2.printStackTrace();}				
				// The server signals acceptance with exactly "1". Saving the sent location lets
				// later calls skip unchanged positions.
				if(reply.equals("1")){
					// Success
					AppPreferences.saveNotificationSettings(context, notificationSettings);
					LocationManager.getInstance().saveSentLocation(context, location);
					System.err.println("Updated notifications successfully.");
					try{
						updateLock.release();
					}catch(Exception e2){e2.printStackTrace();}
					return true;
				}else{
					// Failed
					if(fallback){
						try{
							updateLock.release();
						}catch(Exception e2){e2.printStackTrace();}
						Timer timer = new Timer();
						timer.schedule(new TimerTask(){
							@Override
							public void run() {
								timer.cancel();
								startNotificationUpdate(context);
							}
						}, 10000);
					}
				}
			}catch(Exception e){
				e.printStackTrace();
				// A primary exception keeps the permit for the backup attempt that follows the
				// false return.
				if(fallback){
					try{
						updateLock.release();
					}catch(Exception e2){e2.printStackTrace();}
				}
			}
		}else{
			System.err.println("Already up-to-date.");
			try{
				updateLock.release();
			}catch(Exception e2){e2.printStackTrace();}
			return true;
		}
		
		// Tells startNotificationUpdate to retry on the backup server.
		return false;
	}
	
}
