/*
 * Browses the file system and starts conversions. currentPath decides what fileList shows: at
 * rootPath the list holds the storage roots, and deeper down it holds the directory listing, with
 * "..." at index 0. commandAction moves currentPath down into a selected directory or up one
 * level, or starts an ImageLoader thread for ".png" and ".b3d" files. The static tool and display
 * are read by ImageLoader; tool is assigned only after the first fileList call in startApp.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

public class Tool extends MIDlet implements CommandListener{  
  public static Tool tool;
  public static Display display;
  
  private FileHandle fileHandle;
  /**
   * Always ends with "/": it starts as "/", gains names that end with "/", or is cut just after a
   * slash.
   */
  private String currentPath;  
  private String rootPath;   
  private String appTitle;  
  private String waitMessage;  
  private String [] fileNames;  
  private List fileListView=null;  
  private Command exitCommand;
  private Command backCommand;
  private Command aboutCommand;  
  private Form aboutForm;

  static Command getBackCommand(Tool midlet){return midlet.backCommand;}
  static String getWaitMessage(Tool midlet){return midlet.waitMessage;}
  static List getFileListView(Tool midlet){return midlet.fileListView;}
  static String getCurrentPath(Tool midlet){return midlet.currentPath;}
  static String [] getFileNames(Tool midlet){return midlet.fileNames;}
  static String getAppTitle(Tool midlet){return midlet.appTitle;}
  
  public Tool(){super();}  
  public void startApp() {    
    rootPath="/";
    appTitle ="b3d Tool 1.2";
    waitMessage ="Пожалуйста,подождите...";  
    
    currentPath=rootPath;

    Tool.display=Display.getDisplay(this);
      
    backCommand=new Command("Назад",Command.BACK,1);
    aboutCommand=new Command("О Программе",Command.SCREEN,4);
    exitCommand=new Command("Выход",Command.EXIT,5);
    aboutForm=new Form("О Программе");
    aboutForm.addCommand(backCommand);

    aboutForm.append(
            appTitle+"\n\n"
            +"За идею и способ декодирования говорим спасибо Helper_Example.\n"
            +"Дальнейший разбор алгоритма и создание самой программы производил Author_Example\n\n"
            +"Программа предназначена для работы с графическими файлами игры Bunker 3D\n"
            +"Данные файлы имеют расширение b3d,программа может преобразовать их в png,также может и png преобразовать в b3d,но не все файлы с расширением b3d являются закодированными png изображениями,при выборе такого файла,программа выведет сообщение об ошибке\n"
            +"При редактировании учитывайте,что прозрачный цвет должен быть зеленым(в rgb 0,255,0)\n"
            +"Максимальный размер кодируемого png изображения 65539 байт.\n"
            +"Для того,чтобы декодировать файл b3d,просто выберите его и в этой же папке будет создан файл с таким же именем,но уже с расширением png."
            +"Так же и с png,только выбирать нужно уже файл с расширением png."
            );

    fileList();    
    
    Tool.tool=this;
  }  
  
  public void pauseApp() {}  
  
  /**
   * Only an unconditional call notifies the platform; the exit command passes true.
   */
  public void destroyApp(boolean unconditional) {
    if(unconditional){
      this.notifyDestroyed();      
    }
  }
  
  /**
   * Closes the previous handle before opening one for the new path. A new List is built on each
   * call and replaces the current screen.
   */
  public void fileList(){
     if(this.fileHandle!=null){
       this.fileHandle.close();
       this.fileHandle=null;
       System.gc();
     }
     
     this.fileHandle=new FileHandle(currentPath);
     this.fileNames=new String[0];

     System.gc();

     // At the root the handle is still opened on "/", but only listRoots is used.
     if(currentPath.equals(rootPath)){
       fileNames=this.fileHandle.listRoots();
     }
     else{
       fileNames=this.fileHandle.listFiles(false);
     }

     this.fileListView=new List(appTitle,List.IMPLICIT,fileNames,null);

     if(!currentPath.equals(rootPath)){
        this.fileListView.addCommand(backCommand);
     }

     this.fileListView.addCommand(aboutCommand);
     this.fileListView.addCommand(exitCommand);
     this.fileListView.setCommandListener(this);
     display.setCurrent(this.fileListView);
  }

  /**
   * The conversion runs on a new thread so the listener returns at once; ImageLoader reads the
   * selected index when it runs.
   */
  private void startConversion(boolean decode){    
    ImageLoader convert = new ImageLoader(this, decode);
    Thread t = new Thread(convert);
    t.start();
  }
  
  public void commandAction(Command c, Displayable d) {
    if(c==exitCommand){destroyApp(true);}
    
    if(d==this.fileListView){
      // Back, or selecting the "..." entry, goes up one level; at the root neither does anything.
      if((c==backCommand)|(c==List.SELECT_COMMAND&&fileNames[this.fileListView.getSelectedIndex()].equals("..."))){
        if(!currentPath.equals(rootPath)){
          int lastSlash=-1;
          // Example: "/e:/pics/" searches from index 7, finds "/" at 3 and becomes "/e:/"; from
          // "/e:/" it finds 0 and becomes "/", the root.
          if((lastSlash=currentPath.lastIndexOf('/',currentPath.length()-2))!=-1){
            currentPath=currentPath.substring(0,lastSlash+1);
            fileList();
          }

          return;
        }
      }
      else if(c==List.SELECT_COMMAND){
        // Entries ending with "/" are directories or roots, so they are appended to the path.
        if(fileNames[this.fileListView.getSelectedIndex()].toLowerCase().endsWith(rootPath)){
          currentPath=currentPath+fileNames[this.fileListView.getSelectedIndex()];
          fileList();          
          return;
        }
        
        if(fileNames[this.fileListView.getSelectedIndex()].toLowerCase().endsWith(".png")){
          // A ".png" file is encoded into ".b3d" (decode false), and a ".b3d" file is decoded into
          // ".png".
          startConversion(false);
          return;
        }
        
        if(fileNames[this.fileListView.getSelectedIndex()].toLowerCase().endsWith(".b3d")){
          startConversion(true);
          return;
        }
        
      }
      else if(c == this.aboutCommand)
      {
        Tool.display.setCurrent(this.aboutForm);
        this.aboutForm.setCommandListener(this);
        return;
      }
    }
    else if(d == this.aboutForm)
    {
        if(c == this.backCommand)
        {
          this.fileListView.setCommandListener(this);
          Tool.display.setCurrent(this.fileListView);
          return;
        }
    }
    else if(c == this.backCommand)
    {
        this.fileListView.setCommandListener(this);
        Tool.display.setCurrent(this.fileListView);
        return;
    }
  }
    

}
