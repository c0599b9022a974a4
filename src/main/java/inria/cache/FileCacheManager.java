package inria.cache;

import inria.util.EventHandler;
import inria.util.EventManager;
import inria.util.Logger;
import inria.util.Utilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;

/** This class manages the actual storage of data in the cache. The cache directory
    and index file are maintained by this class. Cache data itself is accessed
    through the streams returned by inputStream and outputStream:

	<code>
	
	fcm.create( "foo" );
	OutputStream out = fcm.outputStream( "foo" );
	...write data to out...
	fcm.complete( "foo" );

	fcm.removeDescendant( "foo" ); 

	InputStream in = fcm.inputStream( "foo_1" );
	...read data from in...
	</code>

	The markers are:
	<br>
	<br>
	<pre>
	bit 0 : remove at exit or failure.
	</pre>
	<br>
	<br>
	
	
	*/

public class FileCacheManager implements EventHandler
{
	/** the file used when an URL end in a /
	*/

	protected static String defaultFilename="welcome";

	/** the directory where all cache files (and the index file) are stored
	*/

	protected String cachedir = "";
	
	/** the index file
	*/

	protected String indexfile = "index.db";

	/** the set of indexes, which are the in-memory representation
	    of the files in the cache directory.
	*/

	private Hashtable indexes;

	/** token to separate the elements in the index file
	*/
	
	private byte [] elemSeparator = {'\n'};

	/** after a completely failed / empty cache file we've to remove
	    it.
	*/

	private static final int tmpBit = 0;

	/** creates a file cache manager for a cache directory
	*/

	public FileCacheManager( String cachedir ) {
		// A trailing separator is ensured so that file names can simply be appended to cachedir.
		if( !cachedir.endsWith(File.separator) ) {
			this.cachedir = cachedir + File.separator;
		} else
			this.cachedir = cachedir;

		indexfile = this.cachedir + this.indexfile;
		indexes = new Hashtable();
		if( timer == null ) {
			timer = EventManager.shared();
			if( !timer.isAlive() ) {
				// A daemon thread so that the shared timer does not keep the JVM alive.
				timer.setDaemon(true);
				timer.start();
			}
		}
		initialize();
	}
    
	/** shared timer used to schedule saving of the index file.
	*/
	
	private static EventManager timer = null;
	private Object event;
	
	/** create a temporary cache entry for a key.
	    
	*/

	public void create( String key ) {
		String tmp = tmpkey(key);
		if( indexes.containsKey(tmp))
			return;

		String filename = Utilities.convertPathname(generatePathname(key))+"%";
		CacheIndex index = new CacheIndex( tmp, filename );
		index.setMarkerBit( tmpBit );
		indexes.put( tmp, index );
	
		scheduleSave();
	}

	public void create( String key, int marker ) {
		create( key );
		// Marker 0 is the temporary bit that create() has already set, so only positive markers
		// are applied.
		if( marker > 0 )
			setMarker( key, marker );
		scheduleSave();
	}

	public void removeTmpEntry( String key) {
		removeEntry( tmpkey(key));
	}
	
	public void removeEntry( String key ) {
		CacheIndex index = (CacheIndex)indexes.get(key);
		if( index == null )
			return; 
	
		try {
			// The file is deleted before the index is dropped, because getCacheFile needs the
			// index to find the file.
			File file = new File(getCacheFile(key));
			file.delete();
			rmdir( index.filename() );
		} catch( Exception e ) {
			Logger.error(this, "delete a cache file: "+e);
		}

		dataSize -= index.size();
		indexes.remove( key );
		scheduleSave();
	}


	public void renameExtension( String key, String newext ) {
		String tmp = tmpkey(key);
		if( locked(tmp))
			return;
		
		CacheIndex index = (CacheIndex)indexes.get(tmp);
		if( index == null )
			return;

		// Keeps the "%" suffix so the file still counts as unfinished. With no extension,
		// "docs/a%" becomes "docs/a.html%" for newext "html".
		newext += "%";
		String rname;
		String filename = index.filename();
		String oldext = Utilities.fileExtension( filename );
		if( oldext == null ) {
			rname = filename.substring( 0, filename.length()-1 );
			rname += "."+newext;
		} else
		if( !oldext.equals(newext) ){
			int epos = filename.lastIndexOf( oldext );
			rname = filename.substring( 0, epos );
			rname += newext;
		} else
			rname = filename;

		index.setFilename( rname );
	}

	public void setUserData( String key, String data ) {
		CacheIndex index = (CacheIndex)indexes.get(tmpkey(key));
		if( index == null )
			return;

		index.setUserData( data );
		scheduleSave();
	}

	public String getUserData( String key ) {
		CacheIndex index = (CacheIndex)indexes.get(key);
		if( index == null )
			return null;

		return index.userData();
	}

	
	public long cacheDate( String key ) {
		CacheIndex index = (CacheIndex)indexes.get(key);
		if( index == null )
			return 0;

		return index.cacheTime();
	}

	public long getLastModified(String key) {
		CacheIndex index = (CacheIndex)indexes.get(key);
		if( index == null )
			return 0;

		return index.lastModified();
	}

	public void setLastModified( String key, long lmod ) {
		CacheIndex index = (CacheIndex)indexes.get(key);
		if( index != null )
			index.lastModified(lmod);
		scheduleSave();
	}

	public void setStatus( String key, String status ) {
		CacheIndex index = (CacheIndex)indexes.get(tmpkey(key));
		if( index == null )
			return;

		index.setStatus(status);
		scheduleSave();
	}

	public String getStatus( String key ) {
		CacheIndex index = (CacheIndex)indexes.get(key);
		if( index == null )
			return null;
		return index.status();
	}


	public void setMarker( String key, int marker) {
		CacheIndex index = (CacheIndex)indexes.get(tmpkey(key));
		if( index == null )
			return;
		index.setMarkerBit(marker);
		scheduleSave();
	}

	public void unsetMarker( String key, int marker) {
		CacheIndex index = (CacheIndex)indexes.get(tmpkey(key));
		if( index == null )
			return;
		index.unsetMarkerBit(marker);
	}

	public boolean getMarker( String key, int marker) {
		CacheIndex index = (CacheIndex)indexes.get(key);
		// Falls back to the "%" entry so markers can be queried while a transfer is still in
		// progress.
		if( index == null )
			index = (CacheIndex)indexes.get(tmpkey(key));
		if( index == null )
			return false;
		
		return index.getMarkerBit(marker);
	}
	
	public void complete( String key) {
		
		// cache stream is complete. the file may be considered
		// for further use.

		String tmpkey = tmpkey(key);
		CacheIndex index = (CacheIndex)indexes.get(tmpkey);
		if( index == null )
			return;

		// An older completed entry for the same key is deleted first, so the new data replaces it
		// rather than sitting beside it.
		if( indexes.containsKey(key)) {
			
			// if present this file is to be updated. so the
			// current one must be replaced.

			removeEntry(key);
		}
		
		// remove the tmp bit.
		
		index.unsetMarkerBit(tmpBit);

		// unlock the file. the associated file will be
		// still there, of course.
		
		index.lock(false);
		index.cacheTime( System.currentTimeMillis() );

		String filename = index.filename();
		filename = filename.substring(0,filename.length()-1);
		// Drops the trailing "%" that marks an unfinished file, so "docs/a.html%" becomes
		// "docs/a.html" on disk once the transfer is complete.
		renameFile( index, filename );

		// if a tmp was completed we may finally move
		// the entry to the completed area.
		
		indexes.remove(tmpkey);
		// The entry moves from the "%" key to the plain key only after the rename, so readers
		// using the plain key never see a partial file.
		index.setKey(key);
		indexes.put( key, index );
		scheduleSave();
	}

	protected void renameFile(CacheIndex index, String tmpname ) {
		String soldname = index.filename();
		if( soldname.equals(tmpname) )
			return;

		// new file removing the tmpBit.
		
		String dir = Utilities.dirname(tmpname);
		if( dir != null && dir.length() > 0 ) {
			tmpname = tmpname.substring(dir.length());
		}
		

		String filename = tmpname;
		int i = 0;
		// Avoids overwriting another entry's file by prefixing a counter: if "docs/a.html" exists,
		// it tries "docs/x0a.html", then "docs/x1a.html", and so on.
		while(new File(cachedir,dir+filename).exists()) {
			filename = "x"+i+tmpname;
			i++;
		}
		tmpname = dir + filename;
		index.setFilename(tmpname);
		// get old file

		File fold = new File(cachedir,soldname);
		// The size is taken from the old file before the rename, and added to dataSize so the
		// total covers completed files.
		index.size((int)fold.length());
		
		dataSize += index.size();
		File fnew = new File(cachedir,tmpname);

		if( !fold.renameTo(fnew) ) {
			Logger.error(this, "failed to rename "+fold.getAbsolutePath()+
						 " to "+fnew.getAbsolutePath() );
			
		}
		scheduleSave();
	}
	
	/** removes all cache files.
	*/

	public void clear() {
		Enumeration e=indexes.keys();
		while( e.hasMoreElements() )
			removeEntry( (String) e.nextElement() );
		scheduleSave();
	}
    
	/** remove all entries (completed or temporary) whose key
	    starts with the given key.
	    
	    @param key the key prefix to be removed
	    
	*/    

	public void removeDescendant( String key ) {
		String tmp = tmpkey(key);
		Enumeration i = indexes.keys();
		while( i.hasMoreElements() ) {
			String k = (String)i.nextElement();
			
			// Both completed and temporary entries under the prefix are removed.
			if( k.startsWith(key) || k.startsWith(tmp) )
				removeEntry( k );
		}
		scheduleSave();
	}

	/** a file is cached if there is an index with the key
	    present in the FileCacheManager.
	    
	    @return true if the file is cached.
	*/
	
	public boolean isCached( String key ) {
		return indexes.containsKey(key);
	}

	/** a file exists not nessesarily in a remote transfer.
	    this method returns true in this case.

		@return true if the file exists

	*/

	public boolean exist( String key ) {
		return indexes.containsKey(key) || indexes.containsKey(tmpkey(key));
	}

	/**
	   @return the input stream for a cached file
	*/
	

	public InputStream inputStream( String key ) {
		String file = getCacheFile(key);
		if( file == null ) {
			Logger.error(this, "no read cache for "+key);
			return null;
		}
	
		if( Logger.debug )
			Logger.debug( this, "open cache file " +file);

		try {
			return new FileInputStream(file);
		} catch( FileNotFoundException e ) {
			Logger.error(this, "input file error: "+e );
			// inconsistence between cache in memory and disk

			removeEntry(key);
		}
	
		return null;
	}

	/**
	   @return the output stream for to be cached file.
	*/

	public OutputStream outputStream( String _key ) {
		
		// cache for write
		
		String key = tmpkey(_key);
		// locked() also returns true when there is no index, so create() must be called before a
		// write stream is handed out.
		if( locked(key) )
			return null;
	
		String file = getCacheFile(key);
		
		if( file == null ) {
			Logger.error( this, "no write cache for "+key);
			return null;
		}
		
		mkdir( file );
		if( Logger.debug )
			Logger.debug( this, "open cache file " +file);
		
		FileOutputStream fout = null;
		try {
			fout = new FileOutputStream( file );
		} catch( IOException e ) {
			Logger.error( this, "output file error" , e);
			return null;
		}
		
		// The entry stays locked after the stream is returned, until complete() unlocks it;
		// renameExtension refuses to act while it is locked.
		lock(key);
		return fout;
	}

	
	/**
	   @return the index set
	*/	
	
	public Enumeration indexes() {
		return indexes.elements();
	}

	private int dataSize;

	public void prune() {
		// dataSize is rebuilt from the actual file lengths on disk rather than trusted from the
		// index.
		dataSize = 0;
		Enumeration i = indexes.elements();
		while( i.hasMoreElements() ) {
			CacheIndex index = (CacheIndex)i.nextElement();

			try {
				File file = new File(cachedir, cachefile(index.key()));
				if( !file.exists() ) {
					// its size is not in dataSize, so removing it takes nothing off
					index.size( 0 );
					removeEntry( index.key() );
					continue;
				} else {
					index.cacheTime( file.lastModified() );
					index.size( (int)file.length() );
					dataSize += index.size();
				}
			} catch( Exception e ) {
				Logger.error(this, "remove cache file: "+e);
			}
		    
			// Entries still marked temporary come from transfers that never completed, so they are
			// dropped when the cache is loaded.
			if( index.getMarkerBit(tmpBit) ) {
				removeEntry( index.key() );
			}
		}
	}
    
	protected void initialize() {
			    
		File file = new File(cachedir );
	    
		if( !file.exists() ) {
			// A new directory has no index to load, so there is nothing to prune.
			file.mkdir();
			return;
		}

		loadIndexes();
		prune();
	}

	public String indexStrings()
	{
		StringBuffer buf = new StringBuffer();
		Enumeration i = indexes.elements();
		while( i.hasMoreElements() ) {
			CacheIndex index = (CacheIndex)i.nextElement();
			buf.append( index.key() +" " );
			buf.append( index.filename() +" "+index.marker()+"\n" );	    
		}
		return buf.toString();
	}
    
	private boolean needSave = false;
	public void saveIndexes() {
		if( !needSave ) 
			return;

		// With no entries, the index file is deleted instead of being written empty.
		if( indexes.isEmpty() ) {
			File ind = new File(indexfile);
			if( ind.exists() )
				ind.delete();
			return;
		}

		FileOutputStream fout=null;
		try {
			fout = new FileOutputStream(indexfile);
		} catch( IOException e ) {
			Logger.error(this, "failed to save index file", e);
			return;
		}

		Enumeration i = indexes.elements();
		while( i.hasMoreElements() ) {
			CacheIndex index = (CacheIndex)i.nextElement();
			byte[] s = index.toString().getBytes();
			if( !writeToFile(fout, s, 0, s.length) )
				return;
			putElementSeparator( fout );
		}

		try {
			fout.close();
		} catch( IOException e ) {
			Logger.error(this, "failed to save index file: "+e);
		}
	}
	
	protected void loadIndexes() {
		FileInputStream fin = null;
		try {
			fin = new FileInputStream(indexfile);
		} catch( IOException e ) {
			return;
		}

		byte buf[] = new byte[1024];
		int l, i=0, sl=0, ll = 0;
		boolean eof=false;

		ll = l = readFromFile(fin, buf, 0, buf.length);
		eof = l < buf.length;

		while( l > 0 ) {
			i = nextElement( buf, sl, ll );
			if( i < 0 )
				break;
			
			// Elements of 8 bytes or fewer are skipped as too short to be an index line.
			if( i - sl > 8 ) {
				String es = new String(buf, sl, i - sl );
				try {
					CacheIndex index = new CacheIndex(es);
					indexes.put(index.key(), index);
				} catch( Exception e ) {
					Logger.error(this, "bad cache entry "+es, e);
				}
			}
			// Subtracts the element length, and the pre-decrement below also drops the separator
			// byte.
			l -= ( i - sl );
			sl = i + 1;
			// The unread bytes are moved to the front of the buffer and it is refilled behind
			// them, so that it holds the whole next element. A short read marks end of file.
			--l;
			if( !eof ) {
				if( l > 0 )
					System.arraycopy(buf,sl,buf,0,l);
				l += Math.max(readFromFile(fin, buf, l, sl), 0);
				eof = l < buf.length;
				sl = 0;
				ll = l;
			}
		}

		try {
			fin.close();
		} catch( IOException e ) {
			  // so what...
		}
	}
    
    
	private boolean putElementSeparator( FileOutputStream fos ) {
		return writeToFile( fos, elemSeparator, 0, elemSeparator.length );
	}

	private boolean writeToFile( FileOutputStream fos,
								 byte b[], int off, int len ) {
		try	{
			fos.write( b, off, len );
			return true;
		} catch( IOException ie ) {
			Logger.error(this, "failed to write index file");
		}
		return false;
	}

	private int readFromFile( FileInputStream fin, byte b [], int off, int len ) {
		try {
			return fin.read( b, off, len );
		} catch( IOException ie ) {
			Logger.error(this, "failed to read index file");
		}
		return 0;
	}

	private int nextElement( byte b[], int sl, int l ) {
		for( int i=sl; i < l; i++ )
			if( b[i] == elemSeparator[0] )
				return i;
		return -1;
	}
    
	public String getCacheFile( String key ) {
		CacheIndex index = (CacheIndex)indexes.get(key);
		if( index == null )
			return null;
		else
			return cachedir + index.filename();
	}



	protected String cachefile( String key ) {
		CacheIndex index = (CacheIndex)indexes.get(key);
		if( index == null )
			return null;
		else
			return index.filename();
	}

    
	private String tmpkey(String key) {
		return "%"+key;
	}

	/**
	 * Saves are coalesced: only one timer is pending at a time, and every change within the next
	 * 30 seconds goes into the same write.
	 */
	private void scheduleSave() {
		if( !needSave ) {

		 	if( event != null ) {
		 		timer.recallTimer(timer);
				event = null;
		 	}
		 	event = timer.registerTimer(30*1000L,this, null);
			needSave = true;
		}
	}

	public void handleTimerEvent( Object app, long param ) {
		event = null;
		saveIndexes();
		// The flag is cleared only after the save, so a change made in the meantime does not
		// schedule a second timer.
		needSave=false;
	}


	private void  lock( String key ) {
		CacheIndex index = (CacheIndex)indexes.get(key);
		if( index == null )
			return;
		index.lock(true);
	}
	
	private void unlock( String key) {
		CacheIndex index = (CacheIndex)indexes.get(key);
		if( index == null )
			return;
		index.lock(false);
	}

	private boolean locked( String key ) {
		CacheIndex index = (CacheIndex)indexes.get(key);
		if( index == null )
			return true;
		return index.lock();
	}


	private String generatePathname( String key ) {
		String path = null;
		try {
			URL url = new URL(key);
			String file = url.getFile();
			path = file.length() > 0 ? file.substring(1) : "";
		} catch( MalformedURLException e ){
		}
		// A key that is not a URL gets a hex timestamp name, and a URL ending in a slash, or with
		// an empty path, gets defaultFilename.
		if( path == null )
			path = uniqueName();
		else if( path.length() == 0 )
			path = defaultFilename;
		else if( path.endsWith("/")||path.endsWith("\\") )
			path += defaultFilename;

		path = path.replace('~','_');
		// Turns every ".." segment into "__", so "a/../b" becomes "a/__/b" and the file stays
		// under cachedir.
		path = replaceParentSegments(path);

		// compute a unique filename, considering shortcomings of
		// dos.

		int i = path.lastIndexOf('/');
		if( i < 0 )
			return path;

		String filename = path.substring(i+1);
	    
		// Long names, or names containing characters that are awkward in file systems, keep their
		// directory but get a hex timestamp as the file name.
		if( filename.length() > 32 ||
			filename.indexOf('&') > 0 ||
			filename.indexOf(':') > 0 ||
			filename.indexOf(',') > 0 ||
			filename.indexOf('+') > 0 ||
			filename.indexOf('?') > 0 ||
			filename.indexOf('|') > 0 ) {

			// begin of filename + encoded unique number

			path = path.substring( 0, i+1 ) + uniqueName();
		}

		return path;
	}

	private static long lastName;

	/** @return a hex timestamp that no earlier call returned, even
	    within the same millisecond.
	*/

	private static synchronized String uniqueName() {
		lastName = Math.max( System.currentTimeMillis(), lastName+1 );
		return Long.toHexString( lastName );
	}


	/** replaces every ".." segment of a relative path so that the
	    resulting path stays below the cache directory.
	*/

	private static String replaceParentSegments( String path ) {
		StringBuffer buf = new StringBuffer();
		int start = 0;
		for( int i = 0; i <= path.length(); i++ ) {
			// The loop runs to path.length() inclusive so that the last segment, which has no
			// separator after it, is flushed too.
			if( i == path.length() || path.charAt(i) == '/' || path.charAt(i) == '\\' ) {
				String seg = path.substring(start, i);
				buf.append( seg.equals("..") ? "__" : seg );
				if( i < path.length() )
					buf.append( path.charAt(i) );
				start = i + 1;
			}
		}
		return buf.toString();
	}

	/** create parent directories for the cache file given.

	    @param tmpfile the full path of the cache file.
	*/


	private void mkdir( String tmpfile ) {
		int i=tmpfile.lastIndexOf(File.separator);
		// Only parent directories are created. A path with no separator, or one starting with it,
		// creates nothing.
		if( i > 0 )
			new File(tmpfile.substring(0,i)).mkdirs();
	}

	private void rmdir( String file ) {
		while(true) {
			int i = file.lastIndexOf(File.separator);
			if( i < 0 )
				break;
			file = file.substring(0,i);
			// Removes parent directories from the innermost outward and stops at the first one
			// that cannot be deleted, for instance because it is not empty.
			if( !(new File(cachedir, file).delete()) )
				break;
		}
	}
	
	/** @return the cache size of a specific entry
	*/
	
	public int getItemSize(String key) {
		CacheIndex index = (CacheIndex)indexes.get(key);
		if( index == null )
			return 0;
		return index.size();
	}
	
	/** @return the number of cached entries within 
	    that cache.
	*/
	
	public int getItemCount() {
		return indexes.size();
	}
	
	/** @return the size of the cache.
	*/
	
	public int getDataSize() {
		return dataSize;
	}
	/** re-names a item previously stored with %
	*/

	public void renameTmpKey( String key, String rename ) {
		CacheIndex index = (CacheIndex)indexes.get(tmpkey(key));
		if( index == null )
			return;

		indexes.remove(index.key());
		index.setKey( tmpkey(rename) );
		indexes.put( index.key(), index );

		// The new file name gets "%" again, because the entry is still temporary under its new
		// key.
		rename = Utilities.convertPathname(generatePathname(rename))+"%";
		index.setFilename(rename);
	}
}
