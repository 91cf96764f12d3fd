/*
 * Carries the per-call inputs that XHttpClient reads: path, query, headers, body and upload or
 * download file paths.
 */
package org.fenvelio.http;

import org.fenvelio.xcommon.base.XBaseObject;
import org.fenvelio.xcommon.entity.XObj;

@lombok.Getter
@lombok.Builder
public class XHttpClientParam extends XBaseObject
{
  private static final long serialVersionUID = 1L;

  private final String path;
  private final XObj query;
  private final XObj header;
  private final Object body;
  private final String pathUpload;
  private final String pathDownload;
}
