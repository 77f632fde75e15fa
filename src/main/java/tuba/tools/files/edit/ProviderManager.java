/*
 * Process-wide singleton that caches one FileProvider per path string. getProvider reuses a cached
 * provider or creates the file through RootHelper if it is missing, then opens a provider and
 * caches it. saveState and restoreState move the whole map through a Bundle as a Serializable.
 * removeProvider closes a provider before dropping it.
 */
package tuba.tools.files.edit;

import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import tuba.tools.HexApp_;
import tuba.tools.files.BlockException;
import tuba.tools.shell.RootHelper;

public class ProviderManager {

	private static ProviderManager instance;
	
	private HashMap<String,FileProvider> providers = new HashMap<String, FileProvider>();
	
	private ProviderManager(){
		
	}
	
	/**
	 * Synchronized, so concurrent first calls share one instance.
	 */
	public synchronized static ProviderManager getInstance(){
		if (null == instance){
			instance = new ProviderManager();
		}
		return instance;
	}
	@SuppressWarnings("unchecked")
	public void restoreState(Bundle state){
		if (null != state){
			// Replaces the whole map with the saved one, discarding providers created since.
			providers = (HashMap<String, FileProvider>) state.getSerializable("ProviderManager.data");
		}
	}
	
	public boolean hasProvider(String name){
		return providers.containsKey(name);
	}
	
	/**
	 * The name is the cache key as given, so "/sdcard/a" and "/sdcard/./a" get separate providers.
	 */
	public FileProvider getProvider(String name) throws IOException, BlockException{
		FileProvider provider = providers.get(name);
		Log.d("ProviderManager", "Get provider for : " + name);
		if (null == provider){
			Log.d("ProviderManager", " * need to create provider for : " + name);
			File file = new File(name);
			// A missing file is created first so FileProvider opens an existing file.
			if (!file.exists())
				RootHelper.getInstance().createNewFile(HexApp_.getInstance(),file);
			provider = new FileProvider(file);
			providers.put(name, provider);
		}
		
		return provider;
	}
	
	public void clearProviders(){
		providers.clear();
	}
	
	public void saveState(Bundle state){
		if (null != state){
			state.putSerializable("ProviderManager.data", providers);
		}
	}
	
	public ArrayList<String> getProviderNames(){
		// Returns null rather than an empty list when nothing is cached.
		if (providers == null || providers.isEmpty())
			return null;
		else
			return new ArrayList<String>(providers.keySet());
	}

	public FileProvider removeProvider(String fileName) {
		
		FileProvider provider = providers.get(fileName);
		// The provider is closed before removal, so the returned instance is already closed.
		if(provider != null )
			provider.close();
		
		return providers.remove(fileName);
	}
}
