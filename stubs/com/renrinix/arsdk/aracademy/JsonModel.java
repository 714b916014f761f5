// Stand-in helper of the academy service's client (the online service can't be had): the models are
// kept in the stand-in's store and handed to the app as JSON, one key per field.
package com.renrinix.arsdk.aracademy;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

abstract class JsonModel implements Cloneable
{
    /** Fields of this model and its model superclasses; static and transient ones are left out. */
    private static List<Field> fields(Class<?> c)
    {
        List<Field> list = new ArrayList<>();
        for (; JsonModel.class.isAssignableFrom(c) && c != JsonModel.class; c = c.getSuperclass())
        {
            for (Field f : c.getDeclaredFields())
            {
                if ((f.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) == 0)
                {
                    f.setAccessible(true);
                    list.add(f);
                }
            }
        }
        return list;
    }

    JSONObject toJson()
    {
        JSONObject o = new JSONObject();
        try
        {
            for (Field f : fields(getClass()))
            {
                o.putOpt(f.getName(), toJsonValue(f.get(this)));
            }
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
        return o;
    }

    private static Object toJsonValue(Object v)
    {
        if (v instanceof JsonModel)
        {
            return ((JsonModel) v).toJson();
        }
        if (v instanceof List)
        {
            JSONArray a = new JSONArray();
            for (Object e : (List<?>) v)
            {
                a.put(toJsonValue(e));
            }
            return a;
        }
        return (v instanceof Date) ? ((Date) v).getTime() : v;
    }

    /** Sets the fields named in o; keys this model has no field for are ignored. */
    <T extends JsonModel> T read(JSONObject o)
    {
        try
        {
            for (Field f : fields(getClass()))
            {
                if (o.has(f.getName()) && !o.isNull(f.getName()))
                {
                    Class<?> t = f.getType();
                    Object v = o.get(f.getName());
                    if (List.class.isAssignableFrom(t))
                    {
                        Class<?> e = (Class<?>) ((ParameterizedType) f.getGenericType()).getActualTypeArguments()[0];
                        JSONArray a = (JSONArray) v;
                        List<Object> list = new ArrayList<>();
                        for (int i = 0; i < a.length(); i++)
                        {
                            list.add(JsonModel.class.isAssignableFrom(e) ? newModel(e).read(a.getJSONObject(i)) : a.get(i));
                        }
                        v = list;
                    }
                    else if (JsonModel.class.isAssignableFrom(t))
                    {
                        v = newModel(t).read((JSONObject) v);
                    }
                    else if (t == int.class)
                    {
                        v = o.getInt(f.getName());
                    }
                    else if (t == double.class)
                    {
                        v = o.getDouble(f.getName());
                    }
                    else if (t == boolean.class)
                    {
                        v = o.getBoolean(f.getName());
                    }
                    else if (t == Date.class)
                    {
                        v = new Date(o.getLong(f.getName()));
                    }
                    else if (t == String.class)
                    {
                        v = o.getString(f.getName());
                    }
                    f.set(this, v);
                }
            }
        }
        catch (Exception e)
        {
            throw new IllegalArgumentException(e);
        }
        @SuppressWarnings("unchecked") T self = (T) this;
        return self;
    }

    private static JsonModel newModel(Class<?> c) throws Exception
    {
        return (JsonModel) c.getDeclaredConstructor().newInstance();
    }

    /** A deep copy: changing the copy (or its nested models) leaves this one as it was. */
    @Override
    public Object clone()
    {
        try
        {
            return newModel(getClass()).read(toJson());
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
    }
}
