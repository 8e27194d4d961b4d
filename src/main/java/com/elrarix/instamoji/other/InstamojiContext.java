package com.elrarix.instamoji.other;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;

import com.dd.plist.NSArray;
import com.dd.plist.NSDate;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;
import com.elrarix.instamoji.model.Category;
import com.elrarix.instamoji.model.Emoji;
import com.elrarix.instamoji.model.EmojiTimeLocked;
import com.elrarix.instamoji.model.Page;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 
 * This class represents the instamoji application context.
 * It uses the singleton design pattern so there is
 * only one instance of it at a time.
 * This is encapsulated in two static methods :
 * <ul>
 * 		<li>start: When you call this are creating the class instance </li>
 * 		<li>shutdown: When you call this are destroying the class instance</li>
 * </ul>
 * 
 */
public class InstamojiContext implements Serializable{

	private static final long serialVersionUID = -5580803577797481118L;

	private static InstamojiContext instance;

	/**
	 * Never returns null. It throws until start or restoreIfNeeded has set the instance, and again
	 * after shutdown.
	 */
	public static InstamojiContext getInstance(){
		if( instance == null ){
			throw new IllegalStateException("It must be called 'start' or 'restoreIfNeeded' first to be able to use this method.");
		}
		return instance;
	}

	/********************************************************************/
	/******************** PRIVATE ***************************************	
	/********************************************************************/
	private static final String TAG = InstamojiContext.class.getName();
	/**
	 * This is static, so transient has no effect on it. Once it is true, restoreIfNeeded ignores
	 * every later bundle for the life of the process, even after shutdown.
	 */
	private static transient Boolean isRestored = null;
	private List<Category> categoryList;
	private Category selectedCategory;
	/**
	 * Transient fields are not written to the bundle. After a restore the bitmap is null and the
	 * edited flag is false.
	 */
	private transient Bitmap croppedImageBitmap;
	private transient boolean editingImageChangedFromLastSave = false;

	private InstamojiContext(){
		super();		
	}

	/********************************************************************/
	/******************** STATIC METHODS ********************************/
	/********************************************************************/


	public static void start(Context context){		
		Log.v(TAG, "public static void start(Context context)");
		// Only one instance may exist, so restarting needs shutdown first; see
		// Util.restartApplication.
		if( instance != null ){
			throw new IllegalStateException("InstamojiContext context already started. Call shutdown first.");
		}
		instance = new InstamojiContext();
		instance.init(context);
	}

	public static void save(final Bundle outState){
		Log.v(TAG, "public static void save(final Bundle outState) Saving state ..");
		// Throws IllegalStateException if no instance exists. The class name is the key, and
		// restore must read the same one.
		outState.putSerializable(InstamojiContext.class.getName(), getInstance());
	}

	public static void restoreIfNeeded(Context context, Bundle inState){
		// Boolean.TRUE.equals covers the initial null as "not restored".
		if( !Boolean.TRUE.equals( isRestored )){
			InstamojiContext.restore(context, inState);
		}
	}

	private static void restore(Context context, Bundle inState){
		Log.v(TAG, "private static void restore(Bundle inState) Start restoring application savedState ...");
		// Replaces any current instance with the deserialized copy without shutting it down.
		instance = (InstamojiContext) inState.getSerializable(InstamojiContext.class.getName());
		// Runs before the null check, so the image loader gets configured even when the bundle
		// holds no state and this then throws.
		InstamojiContext.initImageLoader(context);
		if( instance == null ){
			throw new IllegalArgumentException("It can not be restored InstamojiContext from given bundle.");
		}
		isRestored = true;
	}

	public static void shutdown(){


		if( InstamojiContext.instance != null ){
			// The instance is torn down before the field is cleared. After this, getInstance
			// throws until start is called again.
			instance.shutdownInstance();
			InstamojiContext.instance = null;
		}
	}

	/********************************************************************/
	/******************** INSTANCE METHODS ******************************/
	/********************************************************************/



	private void init(Context context){
		//Load emojis from assets
		loadEmojis(context);
		//Selected tab with first category
		this.selectedCategory = this.categoryList.get(0);
		// The image loader is initialised only after the category list is built.
		InstamojiContext.initImageLoader(context);
	}

	/**
	 * This method loads the Emojis.xml from
	 * the assets folder and translate them to Java Objects
	 */
	private void loadEmojis(Context context) {
		// loadEmojiXml returns an empty or partial list on parse failure. With an empty list,
		// the get(0) below throws IndexOutOfBoundsException.
		this.categoryList = this.loadEmojiXml(context);
		// The time-locked emojis join the first category, in pages no fuller than its first one.
		Category firstCategory = this.categoryList.get(0);
		this.loadEmojiTimeLockedXml(context, firstCategory, firstCategory.getPageList().get(0).getEmojiList().size());
	}

	/**
	 * Initialize image loader
	 * @param context
	 */
	private static void initImageLoader(Context context) {
		// Two loader threads at priority NORM_PRIORITY - 2 (5 - 2 = 3), with a memory cache of
		// 3,000,000 bytes.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
		.threadPoolSize(2)
		.threadPriority(Thread.NORM_PRIORITY - 2)
		.memoryCacheSize(3000000)		
		.build();
		ImageLoader.getInstance().init(config);
				
	}

	public void shutdownInstance(){
		croppedImageBitmap = null;
		selectedCategory = null;
		// This clears the same list object that getCategoryList hands out, so callers holding it
		// see it emptied.
		categoryList.clear();
		categoryList = null;
		// Destroying the loader lets a later start call init again with a fresh configuration.
		ImageLoader.getInstance().destroy();
		System.gc();
	}


	/********************************************************************/
	/******************** GETTERS / SETTERS *****************************/
	/********************************************************************/

	public Bitmap getCroppedImageBitmap() {
		return croppedImageBitmap;
	}

	public void setCroppedImageBitmap(Bitmap croppedImageBitmap) {
		this.croppedImageBitmap = croppedImageBitmap;
	}
	/********************************************************************/
	/******************** PRIVATE METHODS *******************************/
	/********************************************************************/
	/**
	 * This method loads the Emojis.xml from
	 * the assets folder and translate them to Java Objects
	 * @param context 
	 */
	private List<Category> loadEmojiXml( Context context ) {
		List<Category> retVal =  new ArrayList<Category>();
		InputStream inputStream = null;
		try {
			// The path is relative to the assets root. The plist root must be an array of category
			// dictionaries.
			inputStream = context.getAssets().open("emojis/Emojis.xml");			
			
	        // Any cast or missing-key failure below is caught by the outer catch. Categories
	        // already added stay in the returned list, and the rest are skipped.
	        NSArray nsArray = (NSArray) PropertyListParser.parse(inputStream);
			
			NSObject[] arrayOfObjects = nsArray.getArray();
			for (NSObject categoryObject : arrayOfObjects) {
				final Category category = new Category();
				//Load Emojis Names
				NSDictionary categoryNSDictionary = (NSDictionary) categoryObject;
				// The TabImage value becomes the category name, which Util uses as the asset
				// folder in icon paths.
				String categoryName = ((NSString)categoryNSDictionary.get("TabImage")).toString();

				NSArray categoryPageNSArray = (NSArray) categoryNSDictionary.get("Pages");
				NSObject[] categoryPageNSObjectArray = categoryPageNSArray.getArray();
				//Page
				for (NSObject categoryPageNSObject : categoryPageNSObjectArray) {
					final Page page = new Page();
					
					NSDictionary pageNSDictionary = (NSDictionary) categoryPageNSObject;
					NSArray emojiPageNSArray = (NSArray) pageNSDictionary.get("Emojis");
					NSObject[] emojisArrayNSObjects = emojiPageNSArray.getArray();
					//Emojis
					for (NSObject emojiNSObject : emojisArrayNSObjects) {
						
						final Emoji emoji = new Emoji();
						
						NSDictionary emojiNSDictionary = (NSDictionary) emojiNSObject;
						// A missing key makes get return null, so toString throws. That ends
						// parsing of the whole file.
						String emojiImageName = emojiNSDictionary.get("EmojiImageName").toString();
						String emojiButtonName = emojiNSDictionary.get("EmojiButtonName").toString();
							
						emoji.setButtonName(emojiButtonName);
						emoji.setImageName(emojiImageName);
						page.getEmojiList().add(emoji);
						
					}
					category.getPageList().add(page);
				}
				// A category is added only after all its pages have parsed.
				category.setName(categoryName);
				retVal.add(category);

			}

		} catch (Exception ex) {
			Log.e(TAG, "Error parsing Emojis.xml.", ex);
		}finally{
			if(inputStream != null){
				try {
					inputStream.close();
				} catch (IOException e) {
					Log.e(TAG, "It can not be closed the inputStream for Emojis.xml.", e);
				}
			}
		}

		return retVal;
	}
	/**
	 * This method loads the Emojis_time_locked.xml from
	 * the assets folder and translate them to Java Objects.
	 * If the maxEmojisPerPage is exceed, will been created new page for
	 * these emojis.
	 * @param category will contains all data from this method. 
	 * @param maxEmojisPerPage 
	 * @param context 
	 */
	private void loadEmojiTimeLockedXml(Context context, Category category, int maxEmojisPerPage) {
		InputStream inputStream = null;
		try {
			inputStream = context.getAssets().open("emojis/Emojis_time_locked.xml");			
			
			NSArray nsArray = (NSArray) PropertyListParser.parse(inputStream);
			
			NSObject[] arrayOfObjects = nsArray.getArray();
			for (NSObject categoryObject : arrayOfObjects) {
				Date availableFromDate;
				//Load Emojis Names
				NSDictionary categoryNSDictionary = (NSDictionary) categoryObject;
				NSDate availableFromNSDate = (NSDate) categoryNSDictionary.get("available_from");
				// One available_from date applies to every emoji in that entry.
				availableFromDate = availableFromNSDate.getDate();

				NSArray emojiPageNSArray = (NSArray) categoryNSDictionary.get("emojis");
				NSObject[] emojisArrayNSObjects = emojiPageNSArray.getArray();
				//Emojis
				for (NSObject emojiNSObject : emojisArrayNSObjects) {
					final EmojiTimeLocked emoji = new EmojiTimeLocked();
					
					NSDictionary emojiNSDictionary = (NSDictionary) emojiNSObject;

					String emojiImageName = emojiNSDictionary.get("EmojiImageName").toString();
					String emojiButtonName = emojiNSDictionary.get("EmojiButtonName").toString();

					emoji.setButtonName(emojiButtonName);
					emoji.setImageName(emojiImageName);
					emoji.setAvailableFrom(availableFromDate);
					
					// Emojis are appended to the category's last page, and new pages are opened as
					// it fills.
					this.addEmoji(category, emoji, maxEmojisPerPage);
				}
			}

		} catch (Exception ex) {
			Log.e(TAG, "Error parsing Emojis_time_locked.xml.", ex);
		}finally{
			if(inputStream != null){
				try {
					inputStream.close();
				} catch (IOException e) {
					Log.e(TAG, "It can not be closed the inputStream for Emojis_time_locked.xml.", e);
				}
			}
		}
	}
	/**
	 * Adds to one page of category the total of
	 * 'maxEmojisPerPage' allowed. If this number is exceed 
	 * will have been added new page.
	 * @param category
	 * @param emojiTimeLocked
	 * @param maxEmojisPerPage
	 */
	public void addEmoji(Category category, EmojiTimeLocked emojiTimeLocked, int maxEmojisPerPage){
		// Example with max 3: the last page holds 3, so a new page is opened and receives the
		// emoji. The check is ==, so a page already holding more than max keeps growing.
		int lastPageIndex = category.getPageList().size()-1;
		Page lastPage;

		if(lastPageIndex == -1){
			category.getPageList().add(new Page());
			lastPageIndex=0;
		}
		lastPage = category.getPageList().get(lastPageIndex);
		//Creation of new page
		if(lastPage.getEmojiList().size() == maxEmojisPerPage){
			lastPage = new Page();
			category.getPageList().add(lastPage);
		}
		lastPage.getEmojiList().add(emojiTimeLocked);
	}
	/********************************************************************/
	/******************** GETTERS/SETTERS *******************************/
	/********************************************************************/
	/**
	 * Returns all emojis parsed from Emojis.xml file.
	 * @return
	 */
	public List<Category> getCategoryList() {
		// Returns the live list, not a copy; it becomes null after shutdownInstance.
		return categoryList;
	}

	public Category getSelectedCategory() {
		return selectedCategory;
	}

	public void setSelectedCategory(Category selectedCategory) {
		this.selectedCategory = selectedCategory;
	}

	public boolean isEditingImageChangedFromLastSave() {
		return editingImageChangedFromLastSave;
	}

	public void setEditingImageChangedFromLastSave(
			boolean editingImageChangedFromLastSave) {
		this.editingImageChangedFromLastSave = editingImageChangedFromLastSave;
	}
}
