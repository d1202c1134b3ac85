/*
 * Process-wide registry of presenters keyed by template type, created lazily by a synchronized
 * getInstance. Keys are lower-cased on every add, get and remove, so "Poi" and "POI" address the
 * same entry.
 */
package com.quanotra.SmartEco.ContentTemplate.Presenter;

import java.util.HashMap;

public class ContentPresenterManager {

    private HashMap<String, ContentPresenterBase> mPresenterMap;
    private static ContentPresenterManager mInstance;

    public synchronized static ContentPresenterManager getInstance(){
        if(mInstance == null){
            mInstance = new ContentPresenterManager();
        }
        return mInstance;
    }

    private ContentPresenterManager(){
        mPresenterMap = new HashMap<String, ContentPresenterBase>();
    }

    public int getPresenterCount(){
        return mPresenterMap.size();
    }

    /**
     * A second presenter under an equal key replaces the first, and a null type throws
     * NullPointerException from toLowerCase.
     */
    public void addPresenter(ContentPresenterBase presenter, String type){
        mPresenterMap.put(type.toLowerCase(), presenter);
    }

    public void removeAll(){
        mPresenterMap.clear();
    }

    public ContentPresenterBase removePresenter(String type){
        return mPresenterMap.remove(type.toLowerCase());
    }

    public ContentPresenterBase getPresenter(String type){
        return mPresenterMap.get(type.toLowerCase());
    }

}
