public class SplashScreen extends Thread{
  GameCanvas target;
  int nextState=-1;
  int type=0;
  static int progress=0;
  
  public SplashScreen(GameCanvas t,int a,int b){
    target=t;
    nextState=b;
    type=a;
    start();
  }
  
  public void run(){
    synchronized(this){
      GameCanvas.loadState(type);
      progress=100;
      try{ Thread.sleep(100); }catch(Exception e){}
      progress=101;
      target.setState(nextState);
      GameCanvas.splash=null;
    }
  }
}
