/*
 * Keeps one shared in-memory copy of a card list and of a URL-keyed map of card data, and saves
 * each to preferences as Gson JSON under its own key. The getters read from preferences only while
 * the in-memory value is absent: a null list, or an empty map. Changes to either field therefore
 * survive only after the matching save method runs.
 */
package com.prirarix.whistle.common.manager;

import android.text.TextUtils;

import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.prirarix.whistle.common.db.PreferenceUtils;
import com.prirarix.whistle.common.entity.CardInfoBean;
import com.prirarix.whistle.common.entity.CardListResultBean;
import com.prirarix.whistle.common.utils.AppLogger;
import com.prirarix.whistle.common.utils.WhistleUtils;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class CardCacheManager {
	private static CardCacheManager instance = null;
	
	private static final String TAG = CardCacheManager.class.getSimpleName();
	public CardListResultBean cardList;
	public Map<String, CardInfoBean> cardDataMap = new HashMap<String, CardInfoBean>();
	
	private CardCacheManager(){
		
	}
	
	/**
	 * Creates the single instance on the first call; every later call returns that same object.
	 */
	public static CardCacheManager getInstance(){
		if(instance == null){
			instance = new CardCacheManager();
		}
		return instance;
	}
	
	public final void saveCardList(){
		PreferenceUtils.putString("key_card_app_list", WhistleUtils.gson.toJson(cardList));
	}
	
	public final CardListResultBean getCardList(){
		// A parse error is only printed and leaves cardList null, so the next call reads the
		// stored JSON again.
		if(cardList == null){
			String json = PreferenceUtils.getString("key_card_app_list", "");
			try {
				cardList = WhistleUtils.gson.fromJson(json, CardListResultBean.class);
				
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
			}
		
		}
		
		return cardList;
	}
	
	public final void saveCardData(){
		PreferenceUtils.putString("key_card_data_list", WhistleUtils.gson.toJson(cardDataMap));
	}
	
	public final CardInfoBean getCardData(String url){
		// Preferences are read only while the map is empty; once it has entries, lookups use
		// memory alone. A parse error keeps the current map.
		if(cardDataMap.size() == 0){
			String json = PreferenceUtils.getString("key_card_data_list", "");
			AppLogger.info(TAG , "getCardData : url -->"+url+" -- json --> "+json );
			if(!TextUtils.isEmpty(json)){
				Type type = new TypeToken<Map<String, CardInfoBean>>(){}.getType();
				try {
					cardDataMap = WhistleUtils.gson.fromJson(json, type);
				} catch (JsonSyntaxException e) {
					e.printStackTrace();
				}
				
			}
		}
		
		return cardDataMap.get(url);
	}
	
}
