package unnamed;

import java.util.Vector;

public class TaskQueueThread extends Thread{
  static Vector queue;
  
  static boolean loopActive=false;
  static boolean idle=false;
  static int cycles=0;
  
  public static void enqueue(int var){
      if(queue==null){
        queue=new Vector(1,1);
      }
if(idle){
}
      queue.addElement(new Integer(var));      
  }
  
  public static void process(int var){
    if(var>=0){
      HG.handleCommand(var);
    }
  }
  
  public void run(){
      while(true){
        try{
          cycles++;
          idle=false;
          loopActive=true;
          int i,j,k;
          int size=0;
          if(queue!=null){
            size=queue.size();
          }

        	/** 
          	*  main part loop
          	*/
          // fire the timed commands whose deadline has passed
          if(HG.timersEnabled){
              long curtime = System.currentTimeMillis();
        	for(i=0;i<HG.timerCount;i++){
            	if(HG.timerDeadlines[i] > 0L && curtime >= HG.timerDeadlines[i]){
                	if(HG.timerStates[i] != 1){
                    	HG.timerDeadlines[i] = -1;
                    	int _cmd = HG.timerCommands[i][0];
                    	if(HG.timerStates[i] == 0){
                    	    HG.runTimedCommand(_cmd);
                    	    HG.timerStates[i] = 2;
                        	HG.completeTimer(i);
                    	}
                	}
            	}
        	}
          }
          if(size > 0){
            if(!HG.blocked){
              for(k=0;k<size;k++){
                j=((Integer)queue.elementAt(0)).intValue();
                HG.prepareCommand(j);
                HG.executeCommand(j);
                queue.removeElementAt(0);
              }
            }
          }
          if(HG.blocked){
            HG.processBlocked();
          }

          idle=true;
          Thread.sleep(75);
        }catch(Exception e) { }
      }
  }
}
