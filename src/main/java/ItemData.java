public class ItemData{
  byte typeId;
  short left;
  short top;
  short[] slots=new short[12];
  Cell[] cells;
  byte flagsA;
  byte flagsB;
  byte height;
  byte flagsC;
  short[] params;
  Cell sprite=null;
  ExtendedCell car=null;
  byte parentIndex=-1;
  byte childIndex=-1;
  byte state=0;
  byte[] data=null;
  short[] control;
  
  public ItemData(){
    for(int i=0;i<slots.length;i++) slots[i]=-1;
    slots[11]=100;
  }
}
