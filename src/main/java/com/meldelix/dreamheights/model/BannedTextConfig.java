/*
 * Checks text against a list of banned words read from an asset text file on first use. Each line
 * becomes one trimmed, lowercased entry. isStringValid lowercases its input and rejects it if any
 * entry occurs anywhere inside it, so matching is by substring, not by whole word.
 */
package com.meldelix.dreamheights.model;

import com.meldelix.dreamheights.DreamheightsApplication;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class BannedTextConfig {
	static final String BANNED_WORD_FILE = "config/bannedwords.txt";
	ArrayList<String> mBannedWordsList;
	
	
	
	static BannedTextConfig sInstance = null;
	
	private
	BannedTextConfig()
	{
		super();
	}
	
	public static BannedTextConfig
	getInstance()
	{
		if(BannedTextConfig.sInstance == null)
		{
			BannedTextConfig.sInstance = new BannedTextConfig();
		}
		
		return BannedTextConfig.sInstance;
	}
	
	private void loadBannedWords() {
		String line;
		// The list is created before the read, so if opening the file fails it stays empty, is not
		// reloaded, and every string passes.
		if(mBannedWordsList == null) {
			mBannedWordsList = new ArrayList<String>(60);
			try
			{
				InputStream is = DreamheightsApplication.getContext().getAssets().open(BANNED_WORD_FILE);
				InputStreamReader in = new InputStreamReader(is);
				BufferedReader reader  = new BufferedReader(in);
				line = reader.readLine();
				while(line != null) {
					// A blank line becomes an empty entry, which every string contains.
					mBannedWordsList.add(line.trim().toLowerCase());
					line = reader.readLine();
				}

			} 
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}
	
	public boolean isStringValid(String aString) {
		loadBannedWords();
		String aStringLC = aString.toLowerCase();
		for(int i=0; i >= 0 && i<mBannedWordsList.size(); i++) {
			if(aStringLC.contains(mBannedWordsList.get(i))){
				return false;
			}
		}
		return true;
	}
}
