/*
 * Static helpers used across the app. They delete files and measure directory sizes, convert
 * between dp and pixels, show toasts and chunked logs, and move between activities. They also map
 * tab view ids to category indexes, build emoji asset paths under emojis/, and decide whether a
 * time-locked emoji is still locked. restartApplication and restoreSavedApplicationState drive the
 * InstamojiContext lifecycle.
 */
package com.elrarix.instamoji.other;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import com.elrarix.instamoji.R;
import com.elrarix.instamoji.activities.HomeViewController;
import com.elrarix.instamoji.model.Category;
import com.elrarix.instamoji.model.Emoji;
import com.elrarix.instamoji.model.EmojiTimeLocked;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public final class Util {
	private static final String TAG = Util.class.getName();
	public static final boolean LOG_ENABLED = true;
	private static SimpleDateFormat TIME_MARK_ICON_DATE_FORMATTER = null;
	static{
		// The time zone is fixed, so a given availableFrom always yields the same icon name
		// whatever the device's zone is.
		TIME_MARK_ICON_DATE_FORMATTER = new SimpleDateFormat("MM-dd");
		TIME_MARK_ICON_DATE_FORMATTER.setTimeZone(TimeZone.getTimeZone("America/Los_Angeles"));
	}
	
	/**
	 * Children are deleted first because a directory can only be removed once it is empty. Only
	 * the result for the top item is returned; failures on children are logged but not reported.
	 */
	public static boolean deleteRecursive(File fileOrDirectory) {
	    if (fileOrDirectory.isDirectory())
	        for (File child : fileOrDirectory.listFiles()) {
	            deleteRecursive(child);
	        }

	    boolean retVal = deleteFile(fileOrDirectory);
	    Log.v(TAG, fileOrDirectory.getPath() + ".delete=" + retVal);
	    return retVal;
	}
	/**
	 * This method calculates the pixels in function
	 * of density and dp.
	 * @param context
	 * @param dp
	 * @return
	 */
	public static float dpToPx(Context context, int dp){
		final float scale = context.getResources().getDisplayMetrics().density;
		// The product is rounded to a whole pixel: 10 dp at density 1.5 gives 15, and at density
		// 1.33 gives 13.3, which rounds to 13.
		return Math.round(dp * scale);
	}
	/**
	 * This method do an inverse task that dpToPx.
	 * @param context
	 * @param px
	 * @return
	 */
	public static float dpFromPx(Context context, float px){
		final float scale = context.getResources().getDisplayMetrics().density;
		// No rounding is applied, so a value from dpToPx may not convert back to the exact dp.
		return px / scale;
	}
	/**
	 * This method rename the file with system current time in milliseconds
	 * at now and then delete this file.
	 * @param file
	 * @return
	 */
	public static boolean deleteFile(File file ){
		// The result reports whether the renamed path was deleted. If the rename fails, that path
		// does not exist, so the result is false and the file stays.
		File to = new File(file.getAbsolutePath() + System.currentTimeMillis());
		file.renameTo(to);
		return to.delete();
	}
	
	public static long dirSize(File dir) {

	    // A missing path counts as 0 bytes. Subdirectories are summed recursively.
	    if (dir.exists()) {
	        long result = 0;
	        File[] fileList = dir.listFiles();
	        for(int i = 0; i < fileList.length; i++) {
	            // Recursive call if it's a directory
	            if(fileList[i].isDirectory()) {
	                result += dirSize(fileList[i]);
	            } else {
	                // Sum the file size in bytes
	                result += fileList[i].length();
	            }
	        }
	        return result; // return the file size
	    }
	    return 0;
	}
	public static boolean equals(Object objOne, Object objTwo){
		// Null-safe: two nulls are equal, and a null is never equal to a non-null value.
		return (objOne == objTwo || (objOne != null && objOne.equals(objTwo) ));
	}
	/**
	 * Shows the given title and message in a long toast, padding the
	 * title with spaces to roughly center it over the message.
	 * @param activity
	 * @param title
	 * @param message
	 */
	public static void showToastTitleMessage(Activity activity, String title, String message){
		// Integer division truncates toward zero. A 5-char title over a 25-char message gets
		// 6+10=16 spaces. A 40-char title over a 10-char message gets 6-15=-9, which the next line
		// clamps to 0.
		int numberSpacesToAdd = 6+((message.length()-title.length())/2);
		String allBlankSpaces = "                                                                                                         ";
		numberSpacesToAdd = Math.max(0, Math.min(numberSpacesToAdd, allBlankSpaces.length()));
		String blankSpaces = allBlankSpaces.substring(0,numberSpacesToAdd);
		String stringToShow = blankSpaces+title+"\n"+message;
		Toast.makeText(activity.getApplicationContext(), stringToShow, Toast.LENGTH_LONG).show();
	}
	public static void logv(String tag, String string){
		int maxNbCharsPerLogCall = 4000; // not sure what is the max
		if(!TextUtils.isEmpty(string) && string.length() > maxNbCharsPerLogCall ){
			// Messages longer than 4000 chars are split. For 9000 chars this is 2, so chunks 0 to
			// 2 cover [0,4000), [4000,8000) and the rest from 8000. A null or empty string goes to
			// the plain branch.
			int maxNbOfLogCallsNeeded = string.length()/ maxNbCharsPerLogCall;
			for(int i=0;i<=maxNbOfLogCallsNeeded;i++){
				int max = (i+1)*maxNbCharsPerLogCall;
				if(max >= string.length()){
					Log.v(tag, "chunk "+i+" of "+maxNbOfLogCallsNeeded+":"+string.substring(i*maxNbCharsPerLogCall));
				}else{
					Log.v(tag, "chunk "+i+" of "+maxNbOfLogCallsNeeded+":"+string.substring(i*maxNbCharsPerLogCall, max));
				}
			}
		}else{
			Log.v(tag, string);
		}
	}

	public static void restartApplication(Context context){
		// Shutdown must come first because start throws while an instance still exists.
		InstamojiContext.shutdown();
		InstamojiContext.start(context);

		Intent intent = new Intent();
		intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
		intent.setClass(context, HomeViewController.class);
		context.startActivity( intent );
	}
	
	public static void gotoActivityClearTop(Activity activityFrom, Class activityTo){
		Intent intent = new Intent();
		intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
		intent.setClass(activityFrom, activityTo);
		activityFrom.startActivity(intent);
		// CLEAR_TOP removes activities above an existing instance of the target, and finish also
		// removes the calling activity.
		activityFrom.finish();
	}
	
	/********************************************************************/
	/*******************RESTORE APPLICATION STATUS***********************/
	/********************************************************************/

	public static void restoreSavedApplicationState(Context context, Bundle savedInstanceState){
		// A null bundle means there is nothing to restore. restoreIfNeeded restores at most once
		// per process, because it sets a static flag.
		if( savedInstanceState != null ){
			InstamojiContext.restoreIfNeeded(context, savedInstanceState);
		}
	}

	public static void dismissDialog( Dialog dialog ){
		if( dialog != null && dialog.isShowing() ){
			try{
				dialog.dismiss();
			}catch( java.lang.IllegalArgumentException ex){
				Log.i(TAG, "Error when attempting to dismiss dialog, it is an android problem.", ex);
			}
		}
	}
	public static int fromViewIdToCategoryIndex( int viewId ){
		int retVal;
		switch (viewId) {
		// Each index selects a position in the category list, so the order of categories in
		// Emojis.xml must match. Places maps to 3, ahead of Objects at 4. Any other id throws.
		case R.id.tabStars:
			retVal = 0;
			break;
		case R.id.tabPeople:
			retVal = 1;
			break;
		case R.id.tabNature:
			retVal = 2;
			break;
		case R.id.tabObjects:
			retVal = 4;
			break;
		case R.id.tabPlaces:
			retVal = 3;
			break;
		case R.id.tabSymbols:
			retVal = 5;
			break;
		default:
			throw new IllegalArgumentException("It can be retrived category index from the given viewId");
		}
		return retVal;
	
	}
	/**
	 * This method returns the default preview icon path from the given
	 * emoji.
	 * @param emoji
	 * @return
	 */
	public static String getDefaultIconPathFromEmoji(Category category, Emoji emoji){
		// The folder is the category name read from Emojis.xml. Here the suffix is @2x.png, while
		// getFullEmojiPathFromEmoji uses -big.png.
		return "emojis/"+category.getName()+"/"+emoji.getImageName()+"@2x.png";
	}
	public static boolean isEmojiTimeLocked(Emoji emoji){
		// Only EmojiTimeLocked instances can be locked, and only while their availableFrom date is
		// still in the future.
		return emoji instanceof EmojiTimeLocked && ((EmojiTimeLocked) emoji).getAvailableFrom().after( new Date() );
	}

	public static String getFullEmojiPathFromEmoji(Category category, Emoji emoji){
			return "emojis/"+category.getName()+"/"+emoji.getImageName()+"-big.png";
	}
	public static String getTimeMarkIconPath(EmojiTimeLocked emojiTimeLocked){
		// The icon name is the unlock date as MM-dd in the fixed zone, followed by @2x.png.
		return "emojis/TimeMarks/"+TIME_MARK_ICON_DATE_FORMATTER.format(emojiTimeLocked.getAvailableFrom())+"@2x.png";
	}

	public static void gotoHboGirlsPage(Context context){
		// Opens the URL held in a string resource through ACTION_VIEW, which hands it to a
		// browser.
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.whiterabbitPage)));
        context.startActivity(browserIntent); 
	}
	public static void copyStream(InputStream inputStream, OutputStream outputStream) throws IOException{
		byte[] bytes = new byte[1024];
		int bytesRead;
		// The stream is copied in 1024-byte blocks until read returns -1. Neither stream is closed
		// or flushed, so the caller keeps ownership of both.
		while ( (bytesRead = inputStream.read(bytes)) != -1) {
			outputStream.write(bytes, 0, bytesRead);
		}
	}
	/**
	 * Returns the current device width
	 * @return
	 */
	public static int getDeviceWidth( Context context ){
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// Width in pixels of the current display metrics, which follows the current orientation.
		return metrics.widthPixels;
	}

}
