import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

public final class FileHandle {
    /**
     * Null when opening failed or after close.
     */
    private FileConnection connection;
    private String  path;  
    private InputStream inputStream;
    private OutputStream outputStream;
    
    public FileHandle(String path){
      this.path=path;
      
      try{
        this.connection=(FileConnection)Connector.open("file://"+this.path,Connector.READ_WRITE);  
      }
      catch(Exception e){
        this.connection=null;
      }
    }
    
    /**
     * Exchange sort in place on lower-cased names, so the order ignores case. It mutates and
     * returns the same array, and an empty array comes back unchanged.
     */
    private static String[] sortNames(String [] namesList){
      String tempString;
      int listSize=namesList.length;
      for(int x=0;x<listSize;x++){
        for(int y=x+1;y<listSize;y++){
          // Example: with "b.png" at x and "C.png" at y, "c.png" is not less than "b.png", so no
          // swap is made.
          if(namesList[y].toLowerCase().compareTo(namesList[x].toLowerCase())<0){
            tempString=namesList[x];
            namesList[x]=namesList[y];
            namesList[y]=tempString;
          }
        }
      }
      
      return(namesList);
    }
    
    public final void close(){
      try{
        // A second close meets a null connection; the exception it throws is swallowed.
        this.connection.close();
        this.connection=null;
      }
      catch(Exception e){}
    }
    
    public final String [] listFiles(boolean getFiles){
      Vector pathVector=new Vector();
      Vector fileVector=new Vector();      
      // The default result when there is no connection or listing fails: only the "..." entry used
      // for going up.
      String [] directoryArray={"..."};
      String [] fileArray=new String [0];
      String [] pathArray=new String [0];
      
      if(this.connection!=null){
        try{
          Enumeration dirList=this.connection.list();    
          String fileName;
          while(dirList.hasMoreElements()){
            fileName=(String)dirList.nextElement();
            // Directory entries come back from the listing with a trailing "/", and that slash
            // marks them here.
            if(fileName.endsWith("/")){
              pathVector.addElement(fileName);
            }
            else{
              fileVector.addElement(fileName);
            }
          }
        }
        catch(Exception e){}
        
        try{
          if(pathVector.size()>0){
            pathArray=new String[pathVector.size()];
            pathVector.copyInto(pathArray);
            System.gc();
            pathArray=sortNames(pathArray);
          }
          
          if(fileVector.size()>0){
            fileArray=new String[fileVector.size()];
            fileVector.copyInto(fileArray);
            System.gc();
            fileArray=sortNames(fileArray);
          }
          
          // Sizing example: 2 directories and 3 files give length 6, with "..." at index 0,
          // directories at 1–2 and files at 3–5.
          if(pathArray.length!=0){
            if(fileArray.length!=0){
              directoryArray=new String[pathArray.length+fileArray.length+1];
            }
            else{
              directoryArray=new String[pathArray.length+1];
            }
          }
          else if(fileArray.length!=0){
            directoryArray=new String[fileArray.length+1];
          }
          
          directoryArray[0]="...";
          
          int arraySize=0;
          if(pathArray.length!=0){
            arraySize=pathArray.length;
            System.arraycopy(pathArray,0,directoryArray,1,arraySize);
          }
          if(fileArray.length!=0){
            // Files start just after the directories; arraySize stays 0 when there are none, so
            // they start at index 1.
            System.arraycopy(fileArray,0,directoryArray,arraySize+1,fileArray.length);
          }
        }
        catch(Exception e){}
      }
      
      return(directoryArray);
    }
    
    
    /**
     * Unlike listFiles, this adds no "..." entry. It returns an empty array if no roots exist or
     * enumeration fails.
     */
    public final String [] listRoots(){
      Vector rootVector=new Vector();
      String [] rootArray=new String [0];
      
      try{
        Enumeration roots = FileSystemRegistry.listRoots();
        
      
        while(roots.hasMoreElements()){
          rootVector.addElement(roots.nextElement());
        }        
      }
      catch(Exception e){}
      
      
      try{
        if(rootVector.size()>0){
          rootArray=new String[rootVector.size()];
          rootVector.copyInto(rootArray);
          System.gc();
          
          rootArray=sortNames(rootArray);
        }
      }
      catch(Exception e){}
      
      return(rootArray);
    }
    
	public final boolean exists() {
		boolean exists = false;

		if (this.connection != null) {
			exists = this.connection.exists();
		}

		return (exists);
	}

	public final long getSize() {
		// -1 is returned when there is no connection or the size query throws.
		long size = -1;

		try {
			if (this.connection != null) {

				if (this.connection.isDirectory()) {
					// The true argument makes the directory size include subdirectories.
					size = this.connection.directorySize(true); // Получаем
					// размер папки
				} else {
					size = this.connection.fileSize(); // Получаем размер файла
				}

			}
		} catch (Exception e) {
		}

		return (size);
	}
	
    /**
     * Returns true only when this call created the file. It returns false if the file already
     * existed, if there is no connection, or if create threw, in which case the exception text is
     * printed.
     */
    public final boolean create(){
      boolean fileCreated=false;
      
      try{
        if(this.connection!=null){
          if(!this.exists()){
            this.connection.create();
            fileCreated=true;
          }
        }
      }
      catch(Exception e){
        System.out.println(e.toString());
      }
      
      return(fileCreated);
    }
	
    /**
     * Returns true only if the file existed and the delete call did not throw.
     */
    public final boolean delete(){    
      boolean fileDeleted=false;
      
      try{
        if(this.connection!=null){
          if(this.exists()){
            this.connection.delete();
            fileDeleted=true;
          }
        }
      }
      catch(Exception e){}
      
      return(fileDeleted);
    }
    
    /**
     * No null check is made; on failure the previously stored stream, or null, is returned. The
     * caller closes the stream.
     */
    public final InputStream openInputStream(){      
      try{
        this.inputStream=this.connection.openInputStream();
      }
      catch(Exception e){}
      
      return(this.inputStream);
    }
    
    public final OutputStream openOutputStream(){
       try{
        this.outputStream=this.connection.openOutputStream();
      }
      catch(Exception e){}
      
      return(this.outputStream);
    }
}
