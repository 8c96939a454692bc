package com.algolia.search;

import android.content.res.AssetFileDescriptor;
import android.util.Log;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Background thread of an Index: runs the asynchronous searches one after the other and hands each result to the
 * listener of its request, once.
 */
class IndexSearcher<T extends Indexable> extends Thread {

	private static class Request<T extends Indexable> {
		final SearchQuery query;
		final List<SearchQuery> queries;
		final IndexListener<T> listener;

		Request(SearchQuery query, List<SearchQuery> queries, IndexListener<T> listener) {
			this.query = query;
			this.queries = queries;
			this.listener = listener;
		}
	}

	private final Index<T> index;
	private final IndexListener<T> listener;
	private final SyncIndexSearcher<T> searcher;
	private final LinkedBlockingQueue<Request<T>> requests = new LinkedBlockingQueue<Request<T>>();
	private volatile boolean stopped = false;
	private boolean debug = false;

	IndexSearcher(Index<T> index, IndexListener<T> listener, InputStream stream, Class<T> clazz, String licenseKey, String packageName) {
		this(index, listener, new SyncIndexSearcher<T>(stream, clazz, licenseKey, packageName));
	}

	IndexSearcher(Index<T> index, IndexListener<T> listener, String fileName, Class<T> clazz, String licenseKey, String packageName) {
		this(index, listener, new SyncIndexSearcher<T>(fileName, clazz, licenseKey, packageName));
	}

	IndexSearcher(Index<T> index, IndexListener<T> listener, AssetFileDescriptor afd, Class<T> clazz, String licenseKey, String packageName) {
		this(index, listener, new SyncIndexSearcher<T>(afd, clazz, licenseKey, packageName));
	}

	private IndexSearcher(Index<T> index, IndexListener<T> listener, SyncIndexSearcher<T> searcher) {
		super("AlgoliaIndexSearcher");
		setDaemon(true);
		this.index = index;
		this.listener = listener;
		this.searcher = searcher;
	}

	SyncIndexSearcher<T> searcher() {
		return searcher;
	}

	@Override
	public void run() {
		while (!stopped) {
			Request<T> request;
			try {
				request = requests.take();
			} catch (InterruptedException e) {
				continue;
			}
			if (stopped) {
				answer(request, true);
				break;
			}
			answer(request, false);
		}
		// answer what is left, so that every request gets its result once
		Request<T> request;
		while ((request = requests.poll()) != null) {
			answer(request, true);
		}
	}

	private void answer(Request<T> request, boolean empty) {
		IndexListener<T> target = request.listener != null ? request.listener : listener;
		if (request.query != null) {
			SearchResult<T> result = empty ? null : runQuery(request.query);
			if (target != null) {
				try {
					target.searchResult(index, result, request.query);
				} catch (Throwable t) {
					Log.e("AlgoliaSearch", "listener failed: " + t, t);
				}
			}
		} else {
			List<SearchResult<T>> results = new ArrayList<SearchResult<T>>(request.queries.size());
			for (SearchQuery q : request.queries) {
				results.add(empty ? null : runQuery(q));
			}
			if (target != null) {
				try {
					target.batchSearchResults(index, results, request.queries);
				} catch (Throwable t) {
					Log.e("AlgoliaSearch", "listener failed: " + t, t);
				}
			}
		}
	}

	private SearchResult<T> runQuery(SearchQuery query) {
		try {
			if (debug) {
				Log.d("AlgoliaSearch", "search " + query);
			}
			return searcher.search(query);
		} catch (Throwable t) {
			Log.e("AlgoliaSearch", "query was canceled: " + t, t);
			return null;
		}
	}

	private void enqueue(Request<T> request) {
		if (stopped) {
			answer(request, true);
		} else {
			requests.add(request);
		}
	}

	void search(SearchQuery query) {
		enqueue(new Request<T>(query, null, null));
	}

	void search(SearchQuery query, IndexListener<T> optionalListener) {
		enqueue(new Request<T>(query, null, optionalListener));
	}

	void batchSearch(List<SearchQuery> queries) {
		enqueue(new Request<T>(null, queries, null));
	}

	void batchSearch(List<SearchQuery> queries, IndexListener<T> optionalListener) {
		enqueue(new Request<T>(null, queries, optionalListener));
	}

	void stopProcessing() {
		stopped = true;
		searcher.stop();
		interrupt();
	}

	T getEntryByUID(String uid) throws Exception {
		synchronized (searcher) {
			return searcher.getEntryByUID(uid);
		}
	}

	int nbEntries() {
		synchronized (searcher) {
			return searcher.nbEntries();
		}
	}

	int getObjectsClassVersion() {
		synchronized (searcher) {
			return searcher.getObjectsClassVersion();
		}
	}

	HighlightResult highlight(String text, Hit<T> hit) {
		synchronized (searcher) {
			return searcher.highlight(text, hit);
		}
	}

	HighlightResult computeHighlightedSnippet(String text, Hit<T> hit, int maxNbWords) {
		synchronized (searcher) {
			return searcher.computeHighlightedSnippet(text, hit, maxNbWords);
		}
	}

	void setHighlightPrefixSuffix(String prefix, String suffix) {
		synchronized (searcher) {
			searcher.setHighlightPrefixSuffix(prefix, suffix);
		}
	}

	void setMinWordSizeForApprox(int oneTypo, int twoTypos) {
		synchronized (searcher) {
			searcher.setMinWordSizeForApprox(oneTypo, twoTypos);
		}
	}

	void setRankingOrder(List<RankingCriteria> rankingOrder) {
		synchronized (searcher) {
			searcher.setRankingOrder(rankingOrder);
		}
	}

	void setDebug(boolean debug) {
		this.debug = debug;
	}
}
