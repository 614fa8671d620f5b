/*
 * Runs on its own thread to convert the file selected in the list. In decode mode it checks that
 * bytes 2 and 3 are CR LF and writes a ".png" copy through copyAsPng. Otherwise it writes a ".b3d"
 * file through writeWithSize, passing the source size. The list title shows the wait message while
 * it works, and any error appears in a form with a back command.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Form;

final class ImageLoader implements Runnable
{  
  private final boolean decode;
  private final Tool tool;

  ImageLoader(Tool tool, boolean decode){
    this.tool = tool;
    this.decode = decode;
  }
  
  public final void run() 
  {
    Form errorForm = new Form("Ошибка!");
    errorForm.addCommand(Tool.getBackCommand(tool));
    Tool.getFileListView(tool).setTitle(Tool.getWaitMessage(tool));
    
    try 
    {
      boolean isPNG = true;
      String sourcePath = Tool.getCurrentPath(tool)+Tool.getFileNames(tool)[Tool.getFileListView(tool).getSelectedIndex()];
      FileHandle source = new FileHandle(sourcePath);
      if (this.decode)
      {
        // After the two-byte length an encoded image continues with CR LF
        InputStream is = source.openInputStream();
        is.skip(2);

        // The second read happens only if the first byte was 13.
        if (is.read() != 13 || is.read() != 10)
           isPNG = false;
        
        is.close();
      }

      if (isPNG)
      {
        FileHandle output;
        // The extension is replaced after the last dot: "/e:/a/x.b3d" becomes "/e:/a/x.png".
        output = new FileHandle(sourcePath.substring(0,sourcePath.lastIndexOf('.'))+(this.decode?".png":".b3d"));
        if (output.exists())
          output.delete();

        output.create();
        if (!this.decode)
          ImageConverter.writeWithSize(source.openInputStream(), output.openOutputStream(), (int)source.getSize());
        else
          ImageConverter.copyAsPng(source.openInputStream(), output.openOutputStream());

        output.close();
      }

      source.close();

      // Thrown after source is closed, so the error form reports it.
      if (!isPNG) 
        throw new Exception("Закодированный файл не является png изображением");
    }
    catch(Exception e){errorForm.append(e.toString());errorForm.setCommandListener(Tool.tool);Tool.display.setCurrent(errorForm);}
    
    Tool.getFileListView(tool).setTitle(Tool.getAppTitle(tool));
  }
}
