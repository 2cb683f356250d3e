// Stand-in for the host platform (kd.bos): calls to micro services, found in each app's registry.
package kd.bos.servicehelper;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Properties;

import kd.bos.exception.KDException;

/**
 * Finds the service class in the resource "APP-services.properties" (service name = class) and
 * calls the method of that name and number of arguments by reflection.
 */
public final class DispatchServiceHelper {
    private DispatchServiceHelper() {
    }

    public static Method findMethod(String app, String service, String method, int argCount) {
        Properties registry = new Properties();
        try (InputStream in = DispatchServiceHelper.class.getClassLoader().getResourceAsStream(app + "-services.properties")) {
            if (in != null) {
                registry.load(in);
            }
        } catch (IOException e) {
            throw new KDException(e.getMessage());
        }
        String className = registry.getProperty(service);
        if (className == null) {
            throw new KDException("No service " + service + " in app " + app);
        }
        try {
            for (Method m : Class.forName(className).getMethods()) {
                if (m.getName().equals(method) && m.getParameterCount() == argCount) {
                    return m;
                }
            }
        } catch (ClassNotFoundException e) {
            throw new KDException("No class " + className);
        }
        throw new KDException("No method " + method + " with " + argCount + " arguments on " + className);
    }

    /**
     * The cloud argument is not used here. The service is found only by app and service name in a
     * classpath file and called in the same process, whereas the platform dispatches the call to
     * the micro service of the named cloud and app.
     */
    public static Object invokeBizService(String cloud, String app, String service, String method, Object... args) {
        Method target = findMethod(app, service, method, args.length);
        try {
            return target.invoke(target.getDeclaringClass().newInstance(), args);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            }
            throw new KDException(String.valueOf(e.getCause()));
        } catch (ReflectiveOperationException e) {
            throw new KDException(e.toString());
        }
    }
}
