package com.gardevio.example;

import com.gardevio.transfer.GardevioTransfer;

import java.io.IOException;
import java.net.InetSocketAddress;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;

/**
 * The host's part: a servlet that hands each upload request to GardevioTransfer, run in embedded
 * Jetty on 127.0.0.1:PORT at /upload. Uploads land in FOLDER, the context's resource base.
 * Usage: ExampleServlet PORT FOLDER
 */
public class ExampleServlet extends HttpServlet {

    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        response.setCharacterEncoding("UTF-8");
        try {
            new GardevioTransfer(request, response).Save();
        } catch (Exception e) {
            throw new ServletException(e);
        }
    }

    public static Server start(int port, String folder) throws Exception {
        Server server = new Server(new InetSocketAddress("127.0.0.1", port));
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.setResourceBase(folder);
        context.addServlet(ExampleServlet.class, "/upload");
        server.setHandler(context);
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]), args[1]).join();
    }
}
