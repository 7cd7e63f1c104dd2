/*
 * Keeps a lazily built cache of the regular files directly inside one directory whose names match
 * a regular expression, each mapped to its last-modified time. Changing the root directory or the
 * filter drops the cache, and the next getFiles, getCanonicalFilePaths, getFileNames or
 * getFileURLs call rebuilds it. getModifiedFiles compares the cache with the disk and records the
 * new times, so each change is reported once.
 */
package application.runtime;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LocalFileHandler{
	private static Log log = LogFactory.getLog( LocalFileHandler.class );
	/**
	 * Keys are File objects and values are Long last-modified times; null means the cache must be
	 * rebuilt.
	 */
	private Map fileCache;
	private String rootDirectory;
	private String regexFileFilter;
	
	private void createFileCache(){
		//MAP 초기화
		if ( fileCache == null )
			fileCache = new HashMap();
		else
			fileCache.clear();
		
		//Regular Expression 필터링 Pattern 생성
		Pattern pt;
		if ( regexFileFilter != null ){
			pt=Pattern.compile(regexFileFilter);
		}else{
			// With no filter every name matches, so all regular files are cached.
			pt = Pattern.compile(".*");
		}
		//디렉토리가 있는지 확인
		File rootFile = new File(rootDirectory);
		if ( rootFile.isDirectory() == true && rootFile.exists() == true){
			//해당 디렉토리에 파일리스트를 생성한다.
			File[] files = rootFile.listFiles();
		
			//파일이름 패턴 확인후 파일캐시를 등록한다.
			for(int index=0;index<files.length;index++){
			
				File curFile = files[index];
				// matches() needs the whole name to fit: .*\.category takes a.category but not
				// a.category.bak.
				Matcher mc = pt.matcher(curFile.getName());
				// Subdirectories are left out even when their names match.
				if ( mc.matches() && curFile.isFile() )
					fileCache.put(curFile,new Long(curFile.lastModified()));
			}
		}
	}
	
	public Set getModifiedFiles(){
		//Modified 파일 셋을 정의한다.
		Set result = new HashSet();
		Iterator itCurFile = fileCache.keySet().iterator();
		while( itCurFile.hasNext()){
			File curFile = (File)itCurFile.next();
			
			//파일이 존재하면
			if ( curFile.exists() ){
				
				// Files deleted since caching are skipped and stay in the cache. Example: cached
				// time 1000 and disk time 2000, so the file is reported.
				Long lastModified = (Long)fileCache.get(curFile);
			
				//수정일자가 다르면
				if ( curFile.lastModified() != lastModified.longValue())
					result.add(curFile);
		
			}
			
		}
		//새로이 변경된 파일의 수정일자를 반영한다.
		Iterator itModifiedFile = result.iterator();
		// Storing the new times means a file now at 2000 is not reported again until it changes
		// once more.
		while( itModifiedFile.hasNext()){
			File modifiedFile = (File)itModifiedFile.next();
			fileCache.put(modifiedFile, new Long(modifiedFile.lastModified()));
		}
		//변경된 파일들을 돌려준다.
		return result;
	}
	
	public String getRootDirectory() {
		return rootDirectory;
	}
	public void setRootDirectory(String rootDirectory) {
		this.rootDirectory = rootDirectory;
		fileCache = null;
	}
	public Set getFiles(){
		if ( fileCache == null ) createFileCache();
		// Returns the cache's own key set, not a copy.
		return fileCache.keySet();
	}
	
	public Set getCanonicalFilePaths(){
		if ( fileCache == null ) createFileCache();
		try{
		Set result = new HashSet();
		Iterator itCurFile = fileCache.keySet().iterator();
		while( itCurFile.hasNext()){
			File curFile = (File)itCurFile.next();
			result.add(curFile.getCanonicalPath());
		}
		return result;
		}catch( Exception e ){
			log.error(e.getLocalizedMessage(),e);
			// One failing canonical path yields null, not a partial set.
			return null;
		}
	}
	
	public Set getFileNames(){
		if ( fileCache == null ) createFileCache();
		try{
			Set result = new HashSet();
			Iterator itCurFile = fileCache.keySet().iterator();
			while( itCurFile.hasNext()){
				File curFile = (File)itCurFile.next();
				result.add(curFile.getName());
			}
		return result;
		}catch( Exception e ){
			log.error(e.getLocalizedMessage(),e);
			return null;
		}
	}
	public Set getFileURLs(){
		if ( fileCache == null ) createFileCache();
		try{
			Set result = new HashSet();
			Iterator itCurFile = fileCache.keySet().iterator();
			while( itCurFile.hasNext()){
				File curFile = (File)itCurFile.next();
				result.add(curFile.toURL());
			}
		return result;
		}catch( Exception e ){
			log.error(e.getLocalizedMessage(),e);
			return null;
		}
	}
	

	/*
	Remark: RegExp 이름 필터
	.category		.*\.category
	config.xml	config\.xml
	*/
	public String getRegexFileFilter() {
		return regexFileFilter;
	}
	public void setRegexFileFilter(String regexFileFilter) {
		this.regexFileFilter = regexFileFilter;
		fileCache = null;
	}
	
}
