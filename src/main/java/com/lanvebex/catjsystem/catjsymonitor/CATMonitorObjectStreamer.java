package com.lanvebex.catjsystem.catjsymonitor;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Streams the fields of a check-pointed object to a debug client, and sets them from its events.
 */
public class CATMonitorObjectStreamer
{
   private Object object;

   public CATMonitorObjectStreamer(Object object)
   {
      this.object = object;
   }

   /**
    * Gives "class field=value ..." for the instance fields of the object (null gives "null"),
    * then a line break and the context.
    */
   public String stream(String context)
   {
      StringBuffer buffer = new StringBuffer();
      if (object == null)
         buffer.append("null");
      else
      {
         buffer.append(object.getClass().getName());
         for (Class c = object.getClass(); c != null; c = c.getSuperclass())
         {
            Field[] fields = c.getDeclaredFields();
            for (int i = 0; i < fields.length; i++)
            {
               if (Modifier.isStatic(fields[i].getModifiers()))
                  continue;
               buffer.append(' ').append(fields[i].getName()).append('=').append(get(fields[i]));
            }
         }
      }
      return buffer.append('\n').append(context).toString();
   }

   /**
    * Sets a field of the object from its text: String, boolean and number fields.
    */
   public void set(String name, String value) throws Exception
   {
      for (Class c = object.getClass(); c != null; c = c.getSuperclass())
      {
         try
         {
            Field field = c.getDeclaredField(name);
            field.setAccessible(true);
            Class type = field.getType();
            if (type.isPrimitive()) // its wrapper class
               type = java.lang.invoke.MethodType.methodType(type).wrap().returnType();
            field.set(object, type == String.class ? value : type.getMethod("valueOf", String.class).invoke(null, value));
            return;
         }
         catch (NoSuchFieldException e)
         {
         }
      }
      throw new NoSuchFieldException(name);
   }

   private String get(Field field)
   {
      try
      {
         field.setAccessible(true);
         return String.valueOf(field.get(object));
      }
      catch (Exception e)
      {
         return "?";
      }
   }
}
