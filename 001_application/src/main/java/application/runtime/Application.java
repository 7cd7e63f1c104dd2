package application.runtime;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Subclasses supply the four lifecycle hooks. main() runs onInitilaize and then onStart, and
 * shutdown() runs onShutdown.
 */
public abstract class Application 
{
	private static Log log = LogFactory.getLog( Application.class );
	
    /**
     * 추가적인 종료처리를 구현한다.
     */
    protected abstract void onShutdown();

    /**
     * finalize 이벤트 발생시 호출된다.
     * 추가적인 종료처리를 여기에 구현한다.
     */
    protected abstract void onFinalize();

    /**
     * 서비스 초기화 이벤트가 발생했을때
     * 특정 초기화 처리를 이 함수를 구현한다.
     */
    protected abstract boolean onInitilaize();

    /**
     * 서비스 시작 이벤트가 발생했을때 수행할 특정 처리를 이 함수를 구현한다.
     */
    protected abstract int onStart(String args[]);

    /**
     * 서비스의 종료를 외부에 이벤트 형태로 알림이 되었을때
     * 각 서비스별로 종료시 필요한 처리를 그 서비스에서 구현하는 함수를 호출한다.
     */
    public void shutdown()
    {
        onShutdown();
    }

    /**
     * 오브젝트 소멸시점에 이루어지는 추가적인 처리를 이곳에 추가한다.
     */
    protected void finalize()
    		throws Throwable{
    	// onFinalize runs before the superclass finalize.
    	onFinalize();
    	
    	super.finalize();
    }

    /**
     * 시스템이 구동되었을때
     * 초기화가 성공하면 전달받은 인자와 함께 시작처리를 시작한다.
     * @param args 실행 인자
     */
    public int main(String[] args)
    {
        log.info("Main Application is invoked.");
        //초기화가 실패하였으면 종료한다.
        if (onInitilaize() == false ) 
        {
        	
        	// When initialization fails, onShutdown still runs but onStart never does. onShutdown
        	// must therefore cope with a partly initialized state.
        	shutdown();
            return 1;
        }
       
        // Main 메소드의 인자로 넘겨받은 배열을 시작처리에 전달한다.
     	return onStart(args);
     
    }
}
