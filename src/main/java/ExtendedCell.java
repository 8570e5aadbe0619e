public class ExtendedCell extends Cell{
  byte kindA;
  byte kindB;
  boolean hidden=false;
  short tileIndex;
  short cellX;
  short cellY;
  short spanX;
  short spanY;
  byte depthA;
  byte depthB;
  byte lastIndex;
  byte stage=0;
  byte phaseA;
  byte phaseB;
  byte modeA;
  byte modeB;
  short step;
  byte countA=0;
  byte countB=0;
  byte[] buffer=new byte[4];
  Cell leftCell=null;
  Cell rightCell=null;

  public ExtendedCell(){
    super(42,0,0,0,0);
    lastIndex=-1;
  }
}
