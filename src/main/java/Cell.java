public class Cell{
  int index;
  boolean flagged;
  int sprite;
  int frame;
  short gridX;
  short gridY;
  short gridZ;
  short tileType;
  short screenX;
  short screenY;
  short screenZ;
  short depth;
  int baseKey=0;
  int sortKey=0;
  
  public static int columnOffset(int x,int y,int z){
    return (x-y)*24;
  }
  
  public static int rowOffset(int x,int y,int z){
    return (x+y-z)*12;
  }
  
  public Cell(int i,int x,int y,int z,ItemData d){
    this(d.params[3],d.params[2],x,y,z);
    index=i;
    d.sprite=this;
  }
  
  public Cell(int sprite,int frame,int x,int y,int z){
    setSprite(sprite,frame);
    setGrid(x,y,z);
  }
  
  public final void setSprite(int s,int f){
    sprite=s;
    frame=f;
    tileType=(s>0)?(short)GameEngine.metrics[s*10+7]:0;
    updateSortKey();
  }
  
  public final void setGrid(int x,int y,int z){
    gridX=(short)x;
    gridY=(short)y;
    gridZ=(short)z;
    screenX=(short)columnOffset(x,y,z);
    screenY=(short)rowOffset(x,y,z);
    screenZ=(short)(z*24);
    updateSortKey();
  }
  
  public final void updateSortKey(){
    int key;
    if(this instanceof ExtendedCell){
      ExtendedCell ext=(ExtendedCell)this;
      gridX=(short)(ext.spanX/24);
      gridY=(short)(ext.spanY/12);
      int mx=ext.spanX%24;
      int my=ext.spanY%12;
      my=my*24/12;
      ItemData item=GameEngine.tiles[ext.tileIndex/GameEngine.columnCount][ext.tileIndex%GameEngine.columnCount];
      if(item.typeId!=31){
        gridZ=item.height;
      }
      key=(gridX+gridY)*24+mx+my;
    }else{
      key=(gridX+gridY)*24;
    }
    sortKey=(key<<16)+(gridZ<<8)+((sprite>0)?GameEngine.metrics[sprite*10+8]:0);
  }
  
  public static void sortByKey(Cell[] cells){
    int n=cells.length,i;
    boolean sorted=true;
    do{
      sorted=true;
      for(i=1;i<n;i++){
        if(cells[i].sortKey < cells[i-1].sortKey){
          Cell temp=cells[i];
          cells[i]=cells[i-1];
          cells[i-1]=temp;
          sorted=false;
        }
      }
    }while(sorted==false&&n--!=0);
  }
}
