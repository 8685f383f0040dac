/*
 * Checks that the local network still works by holding a TCP connection to itself. run binds a
 * ServerSocket from port 12121 upward, and a helper thread connects to it through the current
 * local IP with a three-second timeout; run accepts and blocks reading. A failed self-connect, an
 * IP change seen by a one-second polling thread, or an exception in run while started calls
 * SmartApi.restartServer.
 */
package app.smart;

import cn.drarito.mobile.tv.utils.StringUtils;
import cn.drarito.framework.base.DebugSwitch;
import cn.drarito.framework.base.device.NetUtil;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * 网络状态检测类
 */
public class ServerListenThread extends Thread {
	/**
	 * True while start waits for the self-connect attempt. It is cleared, with notifyAll, by the
	 * helper thread or by run's catch.
	 */
	private volatile boolean starting = false;
	private volatile boolean started = false;
	
	private String localIp = null;
    private int port = 12121;
    
    private ServerSocket serverSocket = null; // 服务器端套接字 
    private Socket acceptedSocket = null; // 服务器接收来的套接字 
    private Socket connectSocket = null; // 客户端套接字 
    private InputStream inputStream = null; // 客户端输入流
    
    private void logState(String message) {
    	if(DebugSwitch.isDebug()) {
    		System.out.println("NetState:" + message);
    	}
    	
    	Logger2.getInstance().log("NetState:" + message);
    }
    
    // 主动释放资源
    public void release() {
    	synchronized(this) {
    		try {
    			// Lets a start that is in progress finish first, so its sockets exist before they
    			// are closed.
    			if(starting) {
    				this.wait();
    			}
			} catch (InterruptedException e) {
			}
    		
    		logState("release");
    		// Cleared before closing, so the exceptions that the closes cause in run do not
    		// trigger a restart, and the IP check loop ends within about a second.
    		started = false;
    		
    		try {
    			if(inputStream != null) {
    				inputStream.close();
    			}
    		}catch(Exception e) {
    		}
    		
    		try {
    			if(connectSocket != null) {
    				connectSocket.close();
    			}
    		}catch(Exception e) {
    		}
    		
    		try {
    			if(acceptedSocket != null) {
    				acceptedSocket.close();
    			}
			} catch (Exception e) {
			}
	        
    		try {
    			if(serverSocket != null) {
	    			serverSocket.close();
    			}
		   	} catch (Exception e) {
			}
    	}
	}
    
    // 被动删除资源
    @Override
    public void run() {
    	this.setName("NSC Thread");
        
        try {
        	while(true) {
	            try {
	            	serverSocket = new ServerSocket(port);
	            } catch(final Throwable e) {
	            	// Any bind failure moves to the next port. Reaching 65534 throws, which lands
	            	// in the catch below and, while started, restarts the server.
	            	++port;
	                if(port < 65534) {
	                	continue;
	                }
	                
	                throw new IllegalStateException("not port");
	            }
	            break;
	        }
           
            //生成连接
            localIp = NetUtil.getIp();
            if(StringUtils.isEmpty(localIp)) {
            	throw new RuntimeException("get Local IP Error");
            }
            
            // 等待服务器端响应
            new Thread() {
				public void run() {
					setName("NSC subThread");
					
					boolean success = false;
					
                    try {
                    	if(serverSocket != null) {
	                        connectSocket = new Socket();
	                        connectSocket.connect(new InetSocketAddress(localIp, port), 3000);
                    	}
                    	success = true;
                    } catch(final Throwable e) {
                    	// ignore
                    } finally {
                    	synchronized(ServerListenThread.this) {
                    		starting = false;
                    		ServerListenThread.this.notifyAll();
                    	}
                    }
					
                    // A failed connect only triggers a restart while still started, so a release
                    // during the attempt causes none.
                    if(ServerListenThread.this.started && !success) {
                    	SmartApi.restartServer();
                    }

					logState("NSC subThread Die");
				}
            }.start();
            
            // 检测IP地址的变化
            new Thread(new Runnable() {
				@Override
				public void run() {
					Thread.currentThread().setName("IPCheckThread");
					logState("IPCheckThread run~");
					
					while(started) {
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						
						if(!started || StringUtils.isEmpty(localIp)) {
							continue;
						}
						
						String ip = NetUtil.getIp();
						
						if(localIp.equals(ip)) {
							continue;
						}
						
						logState("IPChange:" + localIp + "/" + NetUtil.getIp());
						
						SmartApi.restartServer();
						break;
					}
					
				}
			}).start();
            
            
            //等待
            logState("acceptSocket.accept()");
            // Accepts one client, normally the helper's self-connection. read then blocks until
            // that link breaks or delivers data.
            acceptedSocket = serverSocket.accept();
            
            inputStream = acceptedSocket.getInputStream();
            logState("server ready");
            inputStream.read();
        } catch (Throwable e) {
        	synchronized(ServerListenThread.this) {
        		starting = false;
        		ServerListenThread.this.notifyAll();
        	}
        	
        	if(started) {
        		SmartApi.restartServer();
        	}
        }
    }

    @Override
    public void start() {
    	synchronized(this) {
	    	try {
	    		// A second start waits for one already in progress. Once started is true, later
	    		// calls do nothing.
	    		if(starting) {
	    			this.wait();
	    		}
	    		
	    		if(!started) {
	    			starting = true;
	    			started = true;
	    			super.start();
	    			// Blocks the caller until starting is cleared. start therefore returns after
	    			// the self-connect attempt, which is bounded by its three-second timeout, or
	    			// after setup fails.
	    			this.wait();
	    		}
			} catch (InterruptedException e) {
			}
    	}
    }
}
