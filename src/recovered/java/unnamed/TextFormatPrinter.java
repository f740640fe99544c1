/*
 * Renders a message as an indented text dump by reflecting over its class's declared methods.
 * toDebugString writes a "# header" line and calls printFields. printFields turns getters into
 * snake_case field names, skips unset or default fields and passes each value to printField.
 * printField recurses into lists, maps, map entries and nested messages, adding two spaces of
 * indent per level. Unknown fields stored on the message are appended last.
 */
package unnamed;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public abstract class TextFormatPrinter {
    public static String toDebugString(ProtoModel message, String header) {
        StringBuilder builder = new StringBuilder();
        builder.append("# ");
        builder.append(header);
        printFields(message, builder, 0);
        return builder.toString();
    }

    public static final void printField(StringBuilder builder, int indent, String name, Object value) {
        int i;
        int childIndent;
        // Lists and maps get no block of their own. Each element or entry prints as a separate
        // line under the same name and indent, so a list of two values yields two lines.
        if (value instanceof List) {
            Iterator items = ((List)value).iterator();

            while(items.hasNext()) {
                printField(builder, indent, name, items.next());
            }
        } else if (value instanceof Map) {
            Iterator entries = ((Map)value).entrySet().iterator();

            while(entries.hasNext()) {
                printField(builder, indent, name, entries.next());
            }
        } else {
            builder.append('\n');

            for(i = 0; i < indent; ++i) {
                builder.append(' ');
            }

            builder.append(name);
            if (value instanceof String) {
                builder.append(": \"");
                builder.append(TextEscaper.escape(ByteSequence.copyFromUtf8((String)value)));
                builder.append('"');
            } else if (value instanceof ByteSequence) {
                builder.append(": \"");
                builder.append(TextEscaper.escape((ByteSequence)value));
                builder.append('"');
            } else if (value instanceof ProtoAccessor) {
                builder.append(" {");
                printFields((ProtoAccessor)value, builder, indent + 2);
                builder.append("\n");

                for(i = 0; i < indent; ++i) {
                    builder.append(' ');
                }

                builder.append("}");
            } else if (value instanceof Map.Entry) {
                builder.append(" {");
                childIndent = indent + 2;
                printField(builder, childIndent, "key", ((Map.Entry)value).getKey());
                printField(builder, childIndent, "value", ((Map.Entry)value).getValue());
                builder.append("\n");

                for(i = 0; i < indent; ++i) {
                    builder.append(' ');
                }

                builder.append("}");
            } else {
                // Numbers, booleans, enums and other values print through toString. A null
                // reaching this branch throws NullPointerException.
                builder.append(": ");
                builder.append(value.toString());
            }
        }
    }

    public static void printFields(ProtoModel message, StringBuilder builder, int indent) {
        HashMap getters = new HashMap();
        HashMap methods = new HashMap();
        TreeSet getterNames = new TreeSet();
        // Only methods declared on the message's own class are seen. methods keeps every name,
        // getters keeps zero-argument methods, and the sorted getterNames set makes the print
        // order alphabetical.
        Method[] declared = message.getClass().getDeclaredMethods();
        int count = declared.length;

        for(int index = 0; index < count; ++index) {
            Method method = declared[index];
            methods.put(method.getName(), method);
            if (method.getParameterTypes().length == 0) {
                getters.put(method.getName(), method);
                if (method.getName().startsWith("get")) {
                    getterNames.add(method.getName());
                }
            }
        }

        Iterator nameIterator = getterNames.iterator();

        while(nameIterator.hasNext()) {
            String getterName = (String)nameIterator.next();
            // The name starts with "get", so its first "get" is the prefix: getPlayerList gives
            // PlayerList.
            String property = getterName.replaceFirst("get", "");
            String fieldName;
            String rest;
            Method accessor;
            // getPlayerList with a return type of exactly List prints as "player": the first
            // letter is lower-cased and the trailing "List" is dropped. Other cases fall through
            // to the checks below.
            if (property.endsWith("List") && !property.endsWith("OrBuilderList") && !property.equals("List")) {
                fieldName = property.substring(0, 1).toLowerCase();
                rest = property.substring(1, property.length() - 4);
                if (rest.length() != 0) {
                    fieldName = fieldName.concat(rest);
                } else {
                    fieldName = new String(fieldName);
                }

                accessor = (Method)getters.get(getterName);
                if (accessor != null && accessor.getReturnType().equals(List.class)) {
                    printField(builder, indent, toSnakeCase(fieldName), ProtoAccessor.invoke(accessor, message));
                    continue;
                }
            }

            // Maps follow the same pattern: getScoresMap prints as "scores", but only when the
            // getter returns exactly Map and is public and not deprecated.
            if (property.endsWith("Map") && !property.equals("Map")) {
                fieldName = property.substring(0, 1).toLowerCase();
                rest = property.substring(1, property.length() - 3);
                if (rest.length() != 0) {
                    fieldName = fieldName.concat(rest);
                } else {
                    fieldName = new String(fieldName);
                }

                accessor = (Method)getters.get(getterName);
                if (accessor != null && accessor.getReturnType().equals(Map.class) && !accessor.isAnnotationPresent(Deprecated.class) && Modifier.isPublic(accessor.getModifiers())) {
                    printField(builder, indent, toSnakeCase(fieldName), ProtoAccessor.invoke(accessor, message));
                    continue;
                }
            }

            String setterName;
            if (property.length() != 0) {
                setterName = "set".concat(property);
            } else {
                setterName = new String("set");
            }

            // Any other property prints only when a setter with the same property name, such as
            // setName for getName, is declared.
            if ((Method)methods.get(setterName) != null) {
                // When both getName and getNameBytes exist, the Bytes variant is skipped, so the
                // property prints once.
                if (property.endsWith("Bytes") && getters.containsKey("get" + property.substring(0, property.length() - 5))) continue;

                fieldName = property.substring(0, 1).toLowerCase();
                rest = property.substring(1);
                if (rest.length() != 0) {
                    fieldName = fieldName.concat(rest);
                } else {
                    fieldName = new String(fieldName);
                }

                Method getter = (Method)getters.get("get" + property);
                Method hasMethod = (Method)getters.get("has" + property);
                if (getter != null) {
                    Object value = ProtoAccessor.invoke(getter, message);
                    boolean isDefault;
                    // Without a has-method, a field is printed only when it differs from its default value.
                    if (hasMethod == null) {
                        // The defaults are false, 0, 0.0, "", ByteSequence.EMPTY, the message's
                        // own default instance and enum ordinal 0. Any other type, such as Long,
                        // counts as non-default.
                        if (value instanceof Boolean) {
                            isDefault = !(Boolean)value;
                        } else if (value instanceof Integer) {
                            if ((Integer)value != 0) {
                                isDefault = false;
                            } else {
                                isDefault = true;
                            }
                        } else if (value instanceof Float) {
                            if ((Float)value != 0.0F) {
                                isDefault = false;
                            } else {
                                isDefault = true;
                            }
                        } else if (value instanceof Double) {
                            if ((Double)value != 0.0) {
                                isDefault = false;
                            } else {
                                isDefault = true;
                            }
                        } else if (value instanceof String) {
                            isDefault = value.equals("");
                        } else if (value instanceof ByteSequence) {
                            isDefault = value.equals(ByteSequence.EMPTY);
                        } else if (value instanceof ProtoModel) {
                            if (value == ((ProtoModel)value).getDefaultInstance()) {
                                isDefault = true;
                            } else {
                                isDefault = false;
                            }
                        } else if (value instanceof Enum) {
                            if (((Enum)value).ordinal() == 0) {
                                isDefault = true;
                            } else {
                                isDefault = false;
                            }
                        } else {
                            isDefault = false;
                        }

                        if (isDefault) {
                            continue;
                        }
                    } else if (!(Boolean)ProtoAccessor.invoke(hasMethod, message)) {
                        continue;
                    }

                    printField(builder, indent, toSnakeCase(fieldName), value);
                }
            }
        }

        // message must be a ProtoAccessor at runtime, or this cast throws ClassCastException.
        UnknownFields unknownFields = ((ProtoAccessor)message).unknownFields;
        if (unknownFields != null) {
            unknownFields.printTo(builder, indent);
        }
    }

    public static final String toSnakeCase(String name) {
        StringBuilder builder = new StringBuilder();

        for(int i = 0; i < name.length(); ++i) {
            char c = name.charAt(i);
            // Each capital letter gets an underscore before it and is lower-cased, so "playerName"
            // becomes "player_name". Callers lower-case the first letter, which avoids a leading
            // underscore.
            if (Character.isUpperCase(c)) {
                builder.append("_");
            }

            builder.append(Character.toLowerCase(c));
        }

        return builder.toString();
    }

}
