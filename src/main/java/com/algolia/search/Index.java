package com.algolia.search;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *
 * <P>C'est la classe de base.
 * <P>Cette classe recoit un fichier ou un flux, et fournit les méthodes pour le manipuler.
 */
public class Index<T extends Indexable>
{
	static private String staticLicenseKey;
    private IndexListener<T> listener;
    private IndexSearcher<T> searcher;
    private Class<T> userDataClass;
    private HashMap<String,T> entries;
    private String fileName;
    private int nbEntriesSuggestCache;
    private int nbCharsDist1;
    private int nbCharsDist2;
    private String prefix;
    private String suffix;
    private List<RankingCriteria> rankingOrder;
    private boolean verbose;
    private boolean enableCompactIV;
    private IndexVersion version;
    private boolean entriesChanged;
    private Object indexLock;
    private String packageName;

    /**
     * Must be called before any constructor is used.
     *
     * @param licenseKey the license key.
     */
    static public void initLibrary( String licenseKey )
    {
        Index.staticLicenseKey = licenseKey;
    }

    /**
     * Constructor used to create index from a stream of binary data.
     *
     * @param listener listener receiving search results.
     * @param stream stream with binary Index data.
     * @param classT the class used (must implements Indexable).
     */
    public Index( IndexListener<T> listener , InputStream stream , Class<T> classT )
    {
        this.listener = listener;
        this.userDataClass = classT;

        if ( classT == null )
        {
            throw new RuntimeException("error: UserDataClass cannot be null");
        }
        if ( listener == null )
        {
            throw new RuntimeException("error: IndexListener cannot be null");
        }

        if ( listener instanceof Context )
        {
            try
            {
                packageName = ((Context)listener).getPackageName();
            }
            catch ( Exception e )
            {
                packageName = "";
            }
        }
        else
        {
            packageName = "";
        }

        if ( Index.staticLicenseKey == null )
        {
            throw new RuntimeException("error: you should call initLibrary() method before instanciate Index class");
        }

        if ( stream != null )
        {
            this.searcher = new IndexSearcher<T>(this, listener, stream, classT, Index.staticLicenseKey, packageName);
            this.searcher.start();
            this.searcher.setHighlightPrefixSuffix("<em>","</em>");
        }
        else
        {
            this.searcher = null;
        }
        this.enableCompactIV = false;
        this.entries = null;
        this.entriesChanged = false;
        this.fileName = null;
        this.nbEntriesSuggestCache = -1;
        this.nbCharsDist1 = -1;
        this.nbCharsDist2 = -1;
        this.prefix = "<em>";
        this.suffix = "</em>";
        this.rankingOrder = null;
        this.verbose = false;
        this.version = IndexVersion.ALGOLIA_SEARCH_2_2;
        this.indexLock = new Object();
    }

    /**
     * It constructs an index needed to search on a file.
     *
     * @param listener listener receiving search results.
     * @param fileName file with binary Index data.
     * @param classT the class used (must implements Indexable).
     * @throws FileNotFoundException thrown if file not found
     */
    public Index( IndexListener<T> listener , String fileName , Class<T> classT ) throws FileNotFoundException
    {
        this.listener = listener;
        this.userDataClass = classT;
        this.entries = null;
        this.entriesChanged = false;
        this.fileName = fileName;
        this.nbEntriesSuggestCache = -1;

        if ( classT == null )
        {
            throw new RuntimeException("error: UserDataClass cannot be null");
        }
        if ( listener == null )
        {
            throw new RuntimeException("error: IndexListener cannot be null");
        }

        if ( listener instanceof Context )
        {
            try
            {
                packageName = ((Context)listener).getPackageName();
            }
            catch ( Exception e )
            {
                packageName = "";
            }
        }
        else
        {
            packageName = "";
        }

        File file = new File(fileName);

        if ( Index.staticLicenseKey == null )
        {
            throw new RuntimeException("error: you should call initLibrary() method before instanciate Index class");
        }

        if ( file.exists() && file.isFile() )
        {
            this.searcher = new IndexSearcher<T>(this, listener, fileName, classT, Index.staticLicenseKey, packageName);
            this.searcher.start();
            this.searcher.setHighlightPrefixSuffix("<em>","</em>");
        }
        else
        {
            this.searcher = null;
        }

        this.enableCompactIV = false;
        this.nbCharsDist1 = -1;
        this.nbCharsDist2 = -1;
        this.prefix = "<em>";
        this.suffix = "</em>";
        this.rankingOrder = null;
        this.verbose = false;
        this.version = IndexVersion.ALGOLIA_SEARCH_2_2;
        this.indexLock = new Object();
    }

	/**
	 * It constructs an index needed to search in a ressource.
	 *
	 * @param listener listener receiving search results.
	 * @param fileAssetDescriptor fileAssetDescriptor of the ressource with binary Index data.
	 * @param classT the class used (must implements Indexable).
	 * @throws FileNotFoundException thrown if file not found
	 */
	public Index( IndexListener<T> listener , AssetFileDescriptor fileAssetDescriptor , Class<T> classT ) throws FileNotFoundException
	{
		this.listener = listener;
		this.userDataClass = classT;
		this.entries = null;
		this.entriesChanged = false;
        this.fileName = null;
        this.nbEntriesSuggestCache = -1;

		if ( classT == null )
		{
			throw new RuntimeException("error: UserDataClass cannot be null");
		}
		if ( listener == null )
		{
			throw new RuntimeException("error: IndexListener cannot be null");
		}

		if ( listener instanceof Context )
		{
			try
			{
				packageName = ((Context)listener).getPackageName();
			}
			catch ( Exception e )
			{
				packageName = "";
			}
		}
		else
		{
			packageName = "";
		}

		this.enableCompactIV = false;

        if (Index.staticLicenseKey == null)
        {
            throw new RuntimeException("error: you should call initLibrary() method before instanciate Index class");
        }

        this.searcher = new IndexSearcher<T>(this, listener, fileAssetDescriptor, classT, Index.staticLicenseKey, packageName);
        this.searcher.setHighlightPrefixSuffix("<em>","</em>");
		this.searcher.start();

		this.nbCharsDist1 = -1;
		this.nbCharsDist2 = -1;
		this.prefix = "<em>";
		this.suffix = "</em>";
		this.rankingOrder = null;
		this.verbose = false;
        this.version = IndexVersion.ALGOLIA_SEARCH_2_2;
        this.indexLock = new Object();
	}

	/**
	 * Stop the searcher when the index is collected.
	 */
	@Override
	public void finalize()
	{
		if ( this.searcher != null )
		{
			this.searcher.stopProcessing();
			this.searcher = null;
		}
	}

	/**
	 * Stop the searcher.
	 */
	public void stop()
	{
		if ( this.searcher != null )
		{
			this.searcher.stopProcessing();
			this.searcher = null;
		}
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		if ( fileName == null )
		{
			sb.append("Index loaded from asset/InputStream");
		}
		else
		{
			sb.append("Index loaded from file:");
			sb.append(fileName);
		}
		sb.append(", nbEntries:");
		sb.append(getNbPublishedEntries());
		return sb.toString();
	}

	/**
	 * Get the version of the Indexable class saved in the binary index.
	 *
	 * @return an int equals to the version of the class saved in binary index (0 if no index currently loaded).
	 */
    int getObjectsClassVersion()
	{
		synchronized ( this )
		{
            return this.searcher==null?0:searcher.getObjectsClassVersion();
		}
	}

	/**
	 * Add an object into the Index.
	 * This method seems to be fast because it just add an object in a HashMap. To save data, you have to publish your changes using publishChanges() or publishChangesInBackground().
	 *
	 * @param object the object to added into the index.
	 */
	public void setEntry( T object )
	{
		if ( this.fileName == null )
		{
			throw new RuntimeException("Read-only index: modifications forbidden");
		}

		synchronized ( this.indexLock )
		{
			if ( entries == null )
			{
				_initEntries();
			}

			String uid = object.getUID();
			entries.put(uid, object);
			entriesChanged = true;
		}
	}

	/**
	 * Remove an object from the Index.
	 * To save data, you have to publish your changes using publishChanges() or publishChangesInBackground().
	 *
	 * @param UID the UID of the object to remove from the index.
	 */
	public void removeEntryByUID( String UID )
	{
		if ( this.fileName == null )
		{
			throw new RuntimeException("Read-only index: modifications forbidden");
		}

		synchronized ( this.indexLock )
		{
			if ( entries == null )
			{
				_initEntries();
			}

			entries.remove(UID);
			entriesChanged = true;
		}
	}

	/**
	 * Remove all objects from the Index.
	 * To save data, you have to publish your changes using publishChanges() or publishChangesInBackground().
	 */
	public void removeAllEntries()
	{
		if ( this.fileName == null )
		{
			throw new RuntimeException("Read-only index: modifications forbidden");
		}

		synchronized ( this.indexLock )
		{
			entriesChanged = true;
			entries = new HashMap<String, T>();
		}
	}

    /**
     * Check if the index has pending changes not yet published.
     *
     * @return true if an index as pending unpublished changes.
     */
	public boolean hasChanges()
	{
		return entriesChanged;
	}

	/**
	 * Set the format of the index written when publishing changes.
	 *
	 * @param version version of the index format.
	 */
	public void setPublishFormat( IndexVersion version )
	{
		this.version = version;
	}

	/**
	 * Publish changes to the active index immediately.
	 * Warning: this call blocks until the new index is compiled and loaded.
	 *
	 * @return true if succeeds, false if fails.
	 */
	public boolean publishChanges()
	{
		if ( this.fileName == null )
		{
			throw new RuntimeException("Read-only index: modifications forbidden");
		}

		if ( entriesChanged == false )
		{
			return true;
		}

		boolean result;
		synchronized ( this.indexLock )
		{
			result = _index();
		}

		return result;
	}

	/**
	 * Publish pending changes in a background task; the listener is notified when finished.
	 */
	public void publishChangesInBackground()
	{
		if ( this.fileName == null )
		{
			throw new RuntimeException("Read-only index: modifications forbidden");
		}

		if ( entriesChanged == false )
		{
			return;
		}

		PublishIndexTask task = new PublishIndexTask();
		task.execute();
	}

	// Background task executing in backgroud compressing pending unpublished changes.
	private class PublishIndexTask extends AsyncTask< Boolean,Integer,Boolean >
	{
	    protected Boolean doInBackground( Boolean... urls )
	    {
    		synchronized ( indexLock )
    		{
    			return _index();
    		}
	    }

	    protected void onProgressUpdate( Integer... progress )
	    {
	    }

	    protected void onPostExecute( Boolean result )
	    {
			if ( listener != null )
			{
				listener.publishChangesResult(Index.this, fileName, result);
			}
	    }
	}

	/**
	 * Helper method to copy a resource file to another storage.
	 * Could be useful to copy index file from resource to a writable directory.
	 *
	 * @param inStream the stream to read.
	 * @param toFile the file to write.
	 * @throws IOException
	 */
	static public void copyResourceToFile( InputStream inStream , String toFile ) throws IOException
	{
		FileOutputStream out = new FileOutputStream(toFile);

		   // Transfer bytes from in to out
		   byte[] buf = new byte[1024];
		   int len;
		   while ( (len = inStream.read(buf, 0, buf.length)) >= 0 )
		   {
		       out.write(buf, 0, len);
		   }
		   inStream.close();
		   out.close();
	}

	/**
	 * Revert changes not published yet.
	 */
	public void revertChanges()
	{
		synchronized ( this )
		{
			if ( this.fileName == null )
			{
				throw new RuntimeException("Read-only index: modifications forbidden");
			}

			if ( entriesChanged )
			{
				entriesChanged = false;
				entries = null;
			}
		}
	}

	/**
     * Increase the compression methods to gain space (experimental).
     *
     * @param on If true, increase the compression. Don't use this method if you don't know what it means.
	 */
	void increaseCompression( boolean on )
	{
		this.enableCompactIV = on;
	}

	/**
	 * Set the number of results in the suggest cache of the index written when publishing changes.
	 *
	 * @param nbResults number of results maximum to put in cache.
	 */
	public void setHitsCacheSize( int nbResults )
	{
		this.nbEntriesSuggestCache = nbResults;
	}

	/**
	 * Search a query string on an active index, in an asyncSearch way.
	 * Warning: If no index is loaded, an empty result is sent to the listener.
	 *
	 * @param query the query to use to search.
	 */
	public void asyncSearch( SearchQuery query )
	{
		synchronized ( this )
		{
			if ( searcher == null && listener != null )
			{
				listener.searchResult(this, new SearchResult<T>(0), query);
			}
			if ( searcher != null )
			{
				searcher.search(query);
			}
		}
	}

	/**
	 * Search a query string on an active index, in a asyncSearch way.
	 * Does not use this listener but another listener to get results.
	 *
	 * @param query the query to use to search.
	 * @param optionalListener another listener to use for async search.
	 */
	public void asyncSearch( SearchQuery query , IndexListener<T> optionalListener )
	{
		synchronized ( this )
		{
			if ( searcher == null && optionalListener != null )
			{
				optionalListener.searchResult(this, new SearchResult<T>(0), query);
			}
			if ( searcher != null )
			{
				searcher.search(query, optionalListener);
			}
		}
	}

	/**
	 * Search a query String on an active index, in a synchronized way.
	 * This method will block until results are found.
	 *
	 * @param query the query to use to search.
	 * @return a SearchResult object containing results (empty if no index is loaded), or null if the query failed.
	 */
	public SearchResult<T> search( SearchQuery query )
	{
		synchronized ( this )
		{
			if ( searcher == null )
			{
				return new SearchResult<T>(0);
			}

			SearchResult<T> result = null;

			try
			{
                result = searcher.searcher().search(query);
			}
			catch ( InstantiationException e )
			{
				String errorMessage = e.getMessage() != null?e.getMessage():"";
				Log.e("AlgoliaSearch", "Suggest query was canceled:" + errorMessage +
                		"(Class should be public with an empty constructor)");
			}
			catch( Exception e )
			{
				e.printStackTrace();
				String errorMessage = e.getMessage() != null?e.getMessage():"";
				Log.e("AlgoliaSearch", "Suggest query was canceled:" + errorMessage );
			}

			return result;
		}
	}

	/**
	 * Search a list of queries in an active index.
	 *
	 * Warning: If no index is loaded, an empty list of results is sent to the listener.
	 *
	 * @param queries list of queries to send to the index.
	 * @see #batchSuggest(List, IndexListener)
	 */
	public void batchSearch( List<SearchQuery> queries )
	{

		synchronized ( this )
		{
			if ( searcher == null && listener != null )
			{
				listener.batchSearchResults(this, new ArrayList<SearchResult<T>>(), queries);
			}
			if ( searcher != null )
			{
				searcher.batchSearch(queries);
			}
		}
	}

	/**
	 * Search a list of queries in an active index.
	 * It also support an optional listener to override the index listener.
	 * Warning: If no index is loaded, an empty list of results is sent to the index listener.
	 *
	 * @param queries list of queries to send to the index.
	 * @param optionalListener a listener used to pass results.
	 * @see #batchSearch(List)
	 */
	public void batchSuggest( List<SearchQuery> queries , IndexListener<T> optionalListener )
	{
		synchronized ( this )
		{
			if ( searcher == null && optionalListener != null )
			{
				optionalListener.batchSearchResults(this, new ArrayList<SearchResult<T>>(), queries);
			}
			if ( searcher != null )
			{
				searcher.batchSearch( queries, optionalListener );
			}
		}
	}

	/**
	 * Compute the highlight result of a String.
	 *
	 * @param text The String you want to highlight
	 * @param hit the Hit object which is returned from the current Index
	 * @return the HighlightResult, or null if no index is loaded
	 * @see HighlightResult
	 * @see Hit
	 * @see #setHighlightPrefixSuffix(String, String)
	 */
	public HighlightResult highlight( String text , Hit<T> hit )
	{
		// Avoid some potential crash by doing some checks
		if(text == null)
		{
			throw new RuntimeException("Cannot highlight an empty String");
		}
		if(hit == null)
		{
			throw new RuntimeException("Null hit passed to highlight method");
		}
		synchronized ( this)
		{
			if ( searcher == null )
			{
				return null;
			}
			return searcher.highlight( text, hit );
		}
	}

  /**
   * compute the highlighted snippet of a String.
   *
   * @param text The String you want to highlight
   * @param hit the Hit object which is returned from the current Index
   * @param snippetSize The desired snippet size
   * @return the HighlightResult, or null if no index is loaded.
   * @see HighlightResult
   * @see Hit
   * @see #setHighlightPrefixSuffix(String, String)
   */
	public HighlightResult computeHighlightedSnippet( String text , Hit<T> hit, int snippetSize )
	{
		// Avoid some potential crash by doing some checks
		if(text == null)
		{
			throw new RuntimeException("Cannot compute snippet on an empty String");
		}
		if(hit == null)
		{
			throw new RuntimeException("Null hit passed to computeHighlightedSnippet method");
		}
		synchronized ( this)
		{
			if ( searcher == null )
			{
				return null;
			}
			return searcher.computeHighlightedSnippet( text, hit,snippetSize );
		}
	}
//----------------------------------------------------------------------------
// Search engine parameters and ranking.

	/** Set the minimum length of words to support "one" or "two" approvimate searches.
	 * Words shorter than this size will not allow approximate search ("car" will not work if user typed "ccr").
	 * Words highter than this size but lower than "minWordSizefor2Errors" will allow one approximation ("constitution" will work if user typed "cnstitution").
	 * Words higher than "minWordSizefor2Errors" will allow two approximations ("australia" will work if user typed "asstrella").
	 * <pre>Can be defined by the following paramaters
	 *
	 * 1) "minWordSizefor1Error"
	 * 2) "minWordSizefor2Errors"
	 * </pre>
	 */
	public void setMinWordSizeForApprox( int minWordSizefor1Error , int minWordSizefor2Errors )
	{
		synchronized ( this )
		{
			nbCharsDist1 = minWordSizefor1Error;
			nbCharsDist2 = minWordSizefor2Errors;
			if ( searcher != null )
			{
				searcher.setMinWordSizeForApprox(minWordSizefor1Error, minWordSizefor2Errors);
			}
		}
	}

	/** Specify the strings that should be concatenated around occurrences of the query in the hits.
	 *
	 * By default, prefix = &lt;em&gt; and suffix = &lt;/em&gt;.
	 *
	 * @param prefix String used to prefix a matched word.
	 * @param suffix String used to suffix a matched word.
	 */
	public void setHighlightPrefixSuffix( String prefix, String suffix )
	{
		synchronized ( this )
		{
			this.prefix = prefix;
			this.suffix = suffix;
			if ( searcher != null )
			{
				searcher.setHighlightPrefixSuffix(prefix, suffix);
			}
		}
	}

	/** Customize order ranking
	 *
	 * @param rankingOrder list of ranking criteria
	 */
	public void setRankingOrder( List<RankingCriteria> rankingOrder )
	{
		synchronized ( this )
		{
			this.rankingOrder = rankingOrder;
			if ( searcher != null )
			{
				searcher.setRankingOrder(rankingOrder);
			}
		}
	}

 	/**
	 * Set to true to get some debug info in retrieved Strings.
	 *
	 * @param debug If true, print some debug info in retrieved Strings.
	 */
	public void setDebug( boolean debug )
	{
		synchronized ( this )
		{
			this.verbose = debug;
			if ( searcher != null )
			{
				searcher.setDebug(debug);
			}
		}
	}

	/**
	 * Get the number of entries in the index.
	 * Warning: the result will be the number of entries published in the active index. The pending unpublished changes are not taken in consideration.
	 *
	 * @return the number of entries published in the index, 0 of no index current loaded.
	 */
	public int getNbPublishedEntries()
	{
		synchronized ( this )
		{
			return searcher==null?0:searcher.nbEntries();
		}
	}

	/**
	 * Used internally, not recommended to be used outside this class.
	 */
	private void _initEntries()
	{
		try
		{
			SyncIndexSearcher<T> searcher = null;
			int nbEntries;
			synchronized ( this )
			{
				if ( this.searcher != null )
				{
					if ( staticLicenseKey == null )
					{
						throw new RuntimeException("error: you should call initLibrary() method before instanciate Index class");
					}
					searcher = new SyncIndexSearcher<T>(this.searcher.searcher(), staticLicenseKey, packageName);
					nbEntries = searcher.nbEntries();
				}
				else
				{
					nbEntries = 0;
				}
			}

			// Copy entries
			HashMap<String,T> entries2 = new HashMap<String,T>(nbEntries);

			for ( int i=0; i<nbEntries; i++ )
			{
				T entry = searcher.getEntry(i);
				String uid = entry.getUID();
				entries2.put(uid, entry);
			}
			if ( this.entries != null )
			{
				return;
			}
			this.entries = entries2;
		}
		catch ( Exception e )
		{
			throw new RuntimeException(e);
		}
	}

    /**
     * Get all entries published in the index (pending changes not included), organized in a Map and indexed by theirs UID.
     *
     * @return HashMap containing all entries, empty if no index loaded.
     */
	public Map<String,T> getAllPublishedEntriesByUID()
	{
		try
		{
			SyncIndexSearcher<T> searcher = null;
			int nbEntries;
			synchronized ( this )
			{
				if ( entries != null && entriesChanged == false )
				{
					return entries;
				}

				if ( this.searcher != null )
				{
					if ( staticLicenseKey == null )
					{
						throw new RuntimeException("error: you should call initLibrary() method before instanciate Index class");
					}
					searcher = new SyncIndexSearcher<T>(this.searcher.searcher(), staticLicenseKey, packageName);
					nbEntries = searcher.nbEntries();
				}
				else
				{
					nbEntries = 0;
				}
			}

			// Copy entries
			HashMap<String,T> entries2 = new HashMap<String,T>(nbEntries);

			for ( int i=0; i<nbEntries; i++ )
			{
				T entry = searcher.getEntry(i);
				String uid = entry.getUID();
				entries2.put(uid, entry);
			}
			return entries2;
		}
		catch ( Exception e )
		{
			throw new RuntimeException(e);
		}
	}

    /**
     * Get a specific entry published in the index (pending changes not included), using its UID (Unique Identifier field).
     *
     * @param UID the UID of the desired object.
     * @return the object desired (cast to the UserClass specified in constructor), or null if UID not in index or index not loaded.
     */
	public T getEntryByUID( String UID )
	{
		synchronized ( this )
		{
            T result = null;
			try
			{
				if ( this.searcher != null )
				{
					result = searcher.getEntryByUID(UID);
				}
			}
			catch ( Exception e )
			{
				throw new RuntimeException(e);
			}
			return result;
		}
	}

    /**
     * Get a specific entry pending and not published in the index, using its UID (Unique Identifier field).
     *
     * @param UID the UID of the desired object.
     * @return the pending object desired (cast to the UserClass specified in constructor), or null if UID not in index or index not loaded.
     */
	public T getUnpublishedEntryByUID( String UID )
	{
		if ( this.fileName == null )
		{
			throw new RuntimeException("Read-only index: modifications forbidden");
		}
		synchronized(indexLock)
		{
			if ( entries == null )
			{
				_initEntries();
			}

			return entries.get(UID);
		}
	}

	/**
	 * Used internally, not recommended to be used outside this class.
	 */
	private boolean _index()
	{
		IndexWriter<T> writer = new IndexWriter<T>( enableCompactIV, userDataClass, Index.staticLicenseKey, packageName, version );

		if ( nbEntriesSuggestCache != -1 )
		{
			writer.setSuggestNbResults( nbEntriesSuggestCache );
		}

		if ( entriesChanged == false )
		{
			return true;
		}

		for ( T entry : entries.values() )
		{
			writer.addEntry( entry );
		}

		if ( writer.compileToFile(fileName) == false )
		{
			return false;
		}
		entries = null;
		entriesChanged = false;

		IndexSearcher<T> searcher = this.searcher;
		InputStream inputStream;
		try
		{
			inputStream = new FileInputStream(fileName);
			synchronized ( this )
			{
				this.searcher = new IndexSearcher<T>(this, listener, inputStream, userDataClass, Index.staticLicenseKey, this.packageName);
				this.searcher.start();
			}
			inputStream.close();
		}
		catch ( Exception e )
		{
			throw new RuntimeException(e);
		}
		if ( this.searcher == null )
		{
			throw new RuntimeException("Could not load index in " + fileName);
		}
		this.searcher.setDebug(verbose);

		if ( prefix != null && suffix != null )
		{
			this.searcher.setHighlightPrefixSuffix(prefix, suffix);
		}

		if ( nbCharsDist1 != -1 && nbCharsDist2 != -1 )
		{
			this.searcher.setMinWordSizeForApprox(nbCharsDist1, nbCharsDist2);
		}

		if ( rankingOrder != null )
		{
			this.searcher.setRankingOrder(rankingOrder);
		}

		// Stop old searcher.
		if ( searcher != null )
		{
			searcher.stopProcessing();
		}

		return true;
	}
}
