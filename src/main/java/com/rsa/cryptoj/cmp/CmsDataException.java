/*
 * Checked CMS exception with no-argument, message and throwable constructors; the throwable form
 * passes on only the throwable's message.
 */
package com.rsa.cryptoj.cmp;

import com.rsa.jsafe.cms.CMSException;

public class CmsDataException extends CMSException {


   private static final long serialVersionUID = -3331662132463292430L;

   public CmsDataException(){
      super();
   }

   
   public CmsDataException(String errorMsg) {
      super(errorMsg);
   }

   public CmsDataException(Throwable t){
      super(t.getMessage());
   }

}
