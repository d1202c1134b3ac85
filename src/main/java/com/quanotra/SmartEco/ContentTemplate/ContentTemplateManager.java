package com.quanotra.SmartEco.ContentTemplate;

import com.quanotra.SmartEco.Util.Logger;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Manager for content template configuration
 * 
 * The manager keeps a set of configured content templates and gives access
 * to the configuration and ID of each template.
 * 
 * In addition the manager keeps track of content template changes and notifies
 * listeners.
 * 
 */
public class ContentTemplateManager {

	
	/**
	 * Wraps one parsed Template element. It starts active and is deactivated only when a later
	 * update no longer contains its Id.
	 */
	public class TemplateHolder {
		private CommonConfig mConfig;
		private boolean mActive;
		
		
		public TemplateHolder(CommonConfig config) {
			mActive = true;
			mConfig = config;
		}
		
		
		public boolean isValid() {
			// Every template needs an Id. A Type is required only when a View section exists.
			return (getId() != null && (getViewConfig() == null || getType() != null));
		}
		
		
		public boolean isActive() {
			return mActive;
		}
		
		
		public void deactivate() {
			mActive = false;
		}
		
		
		public String getId() {
			return mConfig.getString(KEY_TEMPLATE_ID);
		}
		
		
		public String getType() {
			return mConfig.getString(KEY_TEMPLATE_TYPE);
		}
		
		
		public CommonConfig getDataConfig() {
			return mConfig.getConfig(KEY_TEMPLATE_DATA);
		}
		
		
		public CommonConfig getViewConfig() {
			return mConfig.getConfig(KEY_TEMPLATE_VIEW);
		}
		
		
		public CommonConfig getTemplateConfig() {
			return mConfig;
		}
	}
	
	
	public interface ContentTemplateListener {
		
		public void onContentTemplateChanged();
	}
	
	
	public  static final String KEY_TEMPLATE        = "Template";
	public  static final String KEY_TEMPLATE_ID     = "Id";
	public  static final String KEY_TEMPLATE_TYPE   = "Type";
	public  static final String KEY_TEMPLATE_DATA   = "Data";
	public  static final String KEY_TEMPLATE_VIEW   = "View";
	
	private static ContentTemplateManager mInstance;
	
	private ArrayList<TemplateHolder> mTemplateList;
	private Set<ContentTemplateListener> mListenerList;
	
	private static final String TAG = ContentTemplateManager.class.getSimpleName();
	
	
	public static synchronized ContentTemplateManager getInstance() {
		if (mInstance == null) {
			mInstance = new ContentTemplateManager();
		}
		
		return mInstance;
	}
	
	
	/**
	 * Notifies manager of configuration changes
	 * 
	 * Manager parses new content and activates the new
	 * templates. Old templates that are no longer in the
	 * configuration are marked as inactive.
	 * 
	 * @param content New content template configuration
	 */
	public void updateContent(String content) { 
		if (parse(content)) {
			// Listeners hear nothing when parsing fails, and the template list is then left as it
			// was.
			for (ContentTemplateListener listener: mListenerList) {
				listener.onContentTemplateChanged();
			}
		}
	}
	
	
	public int getTemplateCount() {
		return mTemplateList.size();
	}
	
	
	public List<TemplateHolder> getTemplates() {
		// This is the live list, and it includes inactive templates after the active ones.
		return mTemplateList;
	}
	
	
	public boolean hasTemplateId(String id) {
		return (getHolder(id) != null);
	}
	
	
	public String getTemplateId(int index) {
		TemplateHolder holder = getHolder(index);
		return (holder != null ? holder.getId() : null); 
	}
	
	
	public boolean isActive(String id) {
		TemplateHolder holder = getHolder(id);
		return (holder != null ? holder.isActive() : false); 
	}
	
	
	public boolean isActive(int index) {
		TemplateHolder holder = getHolder(index);
		return (holder != null ? holder.isActive() : false); 
	}
	
	
	public String getTemplateType(int index) {
		TemplateHolder holder = getHolder(index);
		return (holder != null ? holder.getType() : null); 
	}
	
	
	public String getTemplateType(String id) {
		TemplateHolder holder = getHolder(id);
		return (holder != null ? holder.getType() : null); 
	}
	
	
	public CommonConfig getDataConfig(int index) {
		TemplateHolder holder = getHolder(index);
		return (holder != null ? holder.getDataConfig() : null); 
	}
	
	
	public CommonConfig getViewConfig(int index) {
		TemplateHolder holder = getHolder(index);
		return (holder != null ? holder.getViewConfig() : null); 
	}
	
	
	public CommonConfig getTemplateConfig(int index) {
		TemplateHolder holder = getHolder(index);
		return (holder != null ? holder.getTemplateConfig() : null); 
	}
	
	
	public CommonConfig getTemplateConfig(String id) {
		TemplateHolder holder = getHolder(id);
		return (holder != null ? holder.getTemplateConfig() : null); 
	}
	
	
	/**
	 * Adds listener for template changes
	 * 
	 * @param listener
	 */
	public void addListener(ContentTemplateListener listener) {
		mListenerList.add(listener);
	}
	
	
	/**
	 * Removes listener.
	 * 
	 * Removes a previously added listener.
	 * 
	 * @param listener Listener to kick
	 */
	public void removeListener(ContentTemplateListener listener) {
		mListenerList.remove(listener);
	}
	
	
	/**
	 * Hide ctor to ensure singleton
	 */
	private ContentTemplateManager() {
		mTemplateList = new ArrayList<TemplateHolder>();
		mListenerList = new HashSet<ContentTemplateManager.ContentTemplateListener>();
	}
	
	
	/**
	 * Finds holder from index
	 * 
	 * @param index Template index
	 * 
	 * @returns TemplateHolder on success, null else
	 */
	private TemplateHolder getHolder(int index) {
		TemplateHolder holder = null;
		
		// Indexes span active and inactive templates, so an index can reach a deactivated one.
		if (index >= 0 &&  index < mTemplateList.size()) {
			holder = mTemplateList.get(index);
		}
		
		return holder;
	}
	
	
	/**
	 * Finds holder from template ID
	 * 
	 * @param id Template ID
	 * 
	 * @returns TemplateHolder on success, null else
	 */
	private TemplateHolder getHolder(String id) {
		TemplateHolder holder = null;
		
		for(TemplateHolder h: mTemplateList) {
			// Matching ignores case and the first match wins. A later holder with an equal Id is
			// never returned by Id.
			if (h.getId().equalsIgnoreCase(id)) {
				holder = h;
				break;
			}
		}
		
		return holder;
	}
	
	
	/**
	 * Parses content template
	 * 
	 * @param content
	 * 
	 * @returns true on success, false on failure
	 */
	private boolean parse(String content) {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		boolean result = false;
		
		// Keep external entities from being resolved
		try {
			// If the parser does not support these features, parsing still goes ahead with its
			// defaults.
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException ex) {
			// Parser does not support these features
		}
		
		try {
			DocumentBuilder db;
			db = dbf.newDocumentBuilder();
			
			InputSource is = new InputSource();
			is.setCharacterStream(new StringReader(content));
			
			Document doc = db.parse(is);
			// This matches Template elements at any depth, in document order.
			NodeList templateList = doc.getElementsByTagName(KEY_TEMPLATE);
			
			// The old list is kept so that templates dropped from the new content can be carried
			// over.
			ArrayList<TemplateHolder> oldTemplateList = mTemplateList;
			
			mTemplateList = new ArrayList<ContentTemplateManager.TemplateHolder>();
			
			for(int i = 0; i < templateList.getLength(); i++) {
				CommonConfig config = new CommonConfig(templateList.item(i));
				
				// Only value entries count here. A Template holding nothing but sections is
				// skipped.
				if (!config.isEmpty()) {
					TemplateHolder holder = new TemplateHolder(config);
					
					if (holder.isValid()) {
						mTemplateList.add(holder);
					}
				}
			}
			
			// Old templates absent from the new content are kept, inactive, after the new ones.
			// For example, old [A, B] and new [B, C] give [B, C, A], with A inactive. An Id that
			// has been seen stays listed for good.
			for(TemplateHolder holder: oldTemplateList) {
				if (getHolder(holder.getId()) == null) {
					holder.deactivate();
					mTemplateList.add(holder);
				}
			}

			// This succeeds even if no valid templates were found.
			result = true;
		} catch (ParserConfigurationException ex) {
			Logger.e(TAG, "XML parse error: " + ex.getMessage());
		} catch (SAXException ex) {
			Logger.e(TAG, "Bad XML file structure: " + ex.getMessage());
		} catch (IOException ex) {
			Logger.e(TAG, "I/O exeption: " + ex.getMessage());
		}
		
		return result;
	}
}
