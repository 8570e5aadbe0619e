package unnamed;

public class DelayedTask extends Thread{
  Renderer target;
  int secondArg=-1;
  int firstArg=0;
  static int phase=0;
  
  public DelayedTask(Renderer t,int a,int b){
    target=t;
    secondArg=b;
    firstArg=a;
    start();
  }
  
  public void run(){
    synchronized(this){
      target.prepare(firstArg,secondArg);
      phase=100;
      try{ Thread.sleep(100); }catch(Exception e){}
      phase=101;
      target.apply(secondArg);
      Renderer.activeTask=null;
    }
  }
}
