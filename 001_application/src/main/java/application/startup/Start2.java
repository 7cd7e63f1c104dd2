package application.startup;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

/**
 * 부트스트랩 클래스입니다. 환경을 초기화하되 ClassLoader는 새로 만들지 않고
 * 설정된 메인 클래스의 시작/종료 메소드를 호출합니다.
 */
public class Start2
{
    /**
     * 로그 디렉토리를 만들고 start()를 수행한 뒤 그 종료코드로 프로세스를 끝낸다.
     * 
     * @param args 시작 메소드에 전달할 인자
     */
    public static void main( String[] args )
    {
        String dirName = System.getProperty( "user.dir" ) + "/work/log";
        File logDir = new File( dirName );
        logDir.mkdirs();

        // Exit code: an Integer returned by the start method, otherwise 0; 1 when initialization
        // fails or an exception escapes.
        int rc = start( args );
        System.gc();
        System.exit( rc );
    }

    /**
     * 엔진 부트스트랩 클래스 main 메소드 호출을 담당하는 메소드.
     * 
     * @param args 시작 메소드에 전달할 인자
     * @return 종료코드
     */
    static int start( String[] args )
    {
        try
        {
            boolean blLoadClass = false;
            
            // No new class loader: the main class is loaded through the thread's existing context
            // class loader, so it must already be reachable from that loader.
            if( EnvironmentConfigurator.initialize( blLoadClass ) )
            {
                Object result = EnvironmentConfigurator.startMainClass( args );

                // Read again from the property because the flag kept by EnvironmentConfigurator is
                // private.
                boolean silentMode = "true".equalsIgnoreCase( System.getProperty( "system.silent.mode" ) );
                if( silentMode == false )
                    System.out.println( System.getProperty( "application.name" ) + " was started." );

                // 서버모드 분석하여, 서버 모드일 경우
                // standard input으로 "shutdown" 메세지를 입력받을때까지 무한루프수행
                if( Boolean.getBoolean( "system.server.mode" ) == true )
                {
                    // Entered only when system.server.mode equals "true", ignoring case. Blocks
                    // until a line exactly "shutdown" is read, or standard input ends; case and spaces
                    // must match.
                    boolean bExit = false;
                    String command;
                    BufferedReader reader = new BufferedReader( new InputStreamReader( System.in ) );

                    while( bExit == false )
                    {
                        command = reader.readLine();
                        if( command == null || command.equals( "shutdown" ) )
                            bExit = true;
                    }
                }

                EnvironmentConfigurator.shutdownMainClass();
                System.gc();

                if( silentMode == false )
                    System.out.println( System.getProperty( "application.name" ) + " was stopped." );

                if( result instanceof Integer )
                    return ( (Integer)result ).intValue();
                else
                    return 0;
            }
            else
                return 1;
        }
        catch( Exception ex )
        {
            ex.printStackTrace();

            // 처리중 오류가 나면 런타임 예외 코드(1)을 반환
            return 1;
        }
    }
}
