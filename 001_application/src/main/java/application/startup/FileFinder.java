package application.startup;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

/**
 * 특정 디렉토리 경로의 정보를 <code>File</code>형태로 제공함.
 *
 * @see java.io.File
 */
public class FileFinder
{
    public FileFinder()
    {
    }
    
    /**
     * 디렉토리내의 쿼리된 파일 이름을 배열로 반환한다.
     *
     * @param directory 쿼리된 디렉토리 이름을 포함하는 <code>File</code>
     * @param filterRegexString 정규표현식 문자열 <code>String</code>
     * @return <code>new String[0]</code> 또는 쿼리된 파일 절대경로를 포함하는 <code>String[]</code>
     */
    public static String[] getFileNames( File directory, String filterRegexString )
    {
        // Never returns null: a missing directory, a non-directory, a null argument or a bad
        // pattern all give an empty array. Entries are absolute paths.
        List files = getFiles( directory,filterRegexString,false );
        if( files != null )
        {
            List fileNames = new ArrayList(files.size());
            File file;
            
            for( Iterator itFile = files.iterator(); itFile.hasNext() ; )
            {
                file = (File) itFile.next();
                fileNames.add( file.getAbsolutePath() );
            }
            
            return fileNames.size() > 0 ? (String[]) fileNames.toArray(new String[0]) : new String[0];
        }
        else
        {
            return new String[0];
        }
    }

    /**
     * 디렉토리내의 쿼리된 파일의 <code>File</code> 리스트를 반환한다.
     *
     * @param directory 쿼리된 디렉토리 이름을 포함하는 {@link java.io.File}
     * @param filterRegexString 정규표현식 문자열 <code>String</code>
     * @return <code>null</code> 또는 {@link java.io.File} 리스트를 포함하는 <code>List</code>
     */
    public static List getFiles( File directory, String filterRegexString )
    {
        return getFiles( directory,filterRegexString,false );
    }
    
    /**
     * Return URLs of the queried files.
     *
     * @param directory File object which includes directory query
     * @param filterRegexString Regular expression string
     * @return null or list of {@link java.net.URL}
     */
    public static List getURLs( File directory, String filterRegexString )
    {
        return getFiles( directory,filterRegexString,true );
    }
    
    /**
     * 디렉토리내의 쿼리된 파일의 <code>File</code> 리스트를 반환한다.<br>
     * 또한 <code>urlObject</code>파라미터가 <code>true</code>일 경우, {@link java.net.URL}객체를 반환한다.
     *
     * @param directory 쿼리된 디렉토리 이름을 포함하는 {@link java.io.File}
     * @param filterRegexString 정규표현식 문자열 <code>String</code>
     * @param urlObject <code>true</code>일 경우 {@link java.net.URL}객체를 반환
     * @return <code>null</code> 또는 {@link java.io.File}또는{@link java.net.URL} 리스트를 포함하는 <code>List</code>
     */
    private static List getFiles( File directory, String filterRegexString, boolean urlObject )
    {
        // Returns null, not an empty list, when an argument is null, the directory is missing or
        // not a directory, or compiling the pattern or building a URL throws.
        if( directory != null && filterRegexString != null )
        {
            // 디렉토리가 존재하고 실제 파일이 디렉토리인 경우만 실행한다.
            if( directory.exists() && directory.isDirectory() )
            {
                try
                {
                    // 정규화식 문자열을 컴파일한다.
                    Pattern pt = Pattern.compile(filterRegexString);
                    
                    // 쿼리후 변환된 객체가 담길 리스트
                    List fileList = new ArrayList();
                    
                    File[] files = directory.listFiles();
                    for(int index = 0; index < files.length; index++ )
                    {
                        // 실제 파일 이름이 정규식 패턴과 맞는지 여부 확인.
                        if( pt.matcher(files[index].getName()).matches() )
                        {
                            if( urlObject == true ) fileList.add( files[index].toURL() );
                            else fileList.add( files[index] );
                        }
                    }
                    
                    return fileList;
                }
                catch(Exception e)
                {
                    System.out.println( e.getLocalizedMessage() );
                }
            }
        }
        return null;
    }

    /**
     * 전달된 패스 문자열을 정규(canonical) 파일목록으로 반환함.
     * 존재하는 경로만 포함하며, 중복된 파일은 한 번만 들어감.
     *
     * @param filepath 분석된 경로 문자열 값
     * @param separator 구분자 문자열 값
     * @return List 리스트 값
     */
    public static List splitFilePath( String filepath, String separator )
    {
        if( filepath != null && separator != null )
        {
            StringTokenizer token;
            File file;
            
            // Each character of separator is a delimiter and empty tokens are dropped, so "a;;b"
            // with ";" yields two entries.
            token = new StringTokenizer( filepath,separator );
            
            try
            {
                List pathList = new ArrayList();
                
                while(token.hasMoreTokens())
                {
                    file = new File( token.nextToken() );
                    // Paths that do not exist are left out; canonical form means "dir" and "./dir"
                    // count once.
                    if(file.exists())
                    {
                        File target = file.getCanonicalFile();
                        if(!pathList.contains(target))pathList.add(target);
                    }
                }
                
                return pathList;
            }
            catch(Exception e)
            {
                System.out.println( e.getLocalizedMessage() );
            }
        }
        
        // Null when either argument is null or resolving a canonical path throws.
        return null;
    }
}
