/*
 * Wraps one Spark request with its path, query, headers, body, attributes and multipart parts,
 * built only from this package. setAttribute writes to both the local attribute XObj and the Spark
 * request, and store copies uploaded files into a directory.
 */
package org.fenvelio.http;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.servlet.http.Part;

import lombok.NonNull;

import org.fenvelio.xcommon.entity.XObj;
import org.fenvelio.xcommon.file.XFile;

import spark.Request;

@lombok.Getter
@lombok.Builder(access = lombok.AccessLevel.PACKAGE)
public final class XHttpServerRequest
{
  @NonNull
  @lombok.Getter(lombok.AccessLevel.PACKAGE)
  private final transient Request req;

  @NonNull
  private final String path;
  private final XObj query;
  private final XObj header;
  private final XObj body;
  private final XObj attribute;
  @lombok.Getter(lombok.AccessLevel.PACKAGE)
  private final transient Collection<Part> collPart;

  public void setAttribute(@NonNull String key, Object value)
  {
    attribute.put(key, value);
    // Also set on the Spark request so later handlers reading it from the request see the same
    // value.
    req.attribute(key, value);
  }

  /**
   * Parts without a submitted file name, such as plain form fields, are skipped; names are
   * returned in part order, and a failure stops the loop with earlier files already written.
   */
  public List<String> store(@NonNull String pathDir)
  {
    List<String> listNameFile = new ArrayList<>(collPart.size());
    XFile.mkdir(pathDir);
    collPart.forEach(part ->
    {
      try
      {
        String nameFile = part.getSubmittedFileName();
        if (nameFile == null)
        {
          return;
        }
        // Keep only the last segment of the client-supplied name so files stay inside pathDir
        nameFile = new File(nameFile).getName();
        // With pathDir "/tmp/up" and a submitted name "../a.txt" the file is written to
        // "/tmp/up/a.txt".
        String pathFile = String.join("/", pathDir, nameFile);
        XFile.cp(part.getInputStream(), pathFile);
        listNameFile.add(nameFile);
      }
      catch (Throwable ex)
      {
        throw new RuntimeException(ex);
      }
    });
    return listNameFile;
  }
}
