/*
 * Hides the text selection handles of an EditText by using reflection to reach TextView's private
 * editor object and call its selection controller's hide method. Any lookup or access failure is
 * printed and ignored, leaving the handles as they were.
 */
package com.renrinix.freeflight3.graphics;

import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class EditTextUtils {
    public static void hideTextSelectionMarkers(EditText editText) {

        Class<TextView> textViewClass = TextView.class;

        try {
            // getDeclaredField is called on TextView itself, where the field is declared, so it
            // works for any EditText subclass.
            Field editorField = textViewClass.getDeclaredField("mEditor");
            editorField.setAccessible(true);
            Object editor = editorField.get(editText);

            // getDeclaredMethod searches only the editor's runtime class, not its superclasses.
            Method getSelectionControllerMethod = editor.getClass().getDeclaredMethod("getSelectionController");
            getSelectionControllerMethod.setAccessible(true);
            Object selectionController = getSelectionControllerMethod.invoke(editor);

            // With no selection controller there is nothing to hide, so the call is skipped.
            if (selectionController != null) {
                Method hide = selectionController.getClass().getDeclaredMethod("hide");
                hide.setAccessible(true);
                hide.invoke(selectionController);
            }

        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }
}
