<%@ page import="javax.security.auth.Subject, java.security.AccessController" %><%
Subject subject = Subject.getSubject(AccessController.getContext());
%>subject=<%= subject == null ? "none" : subject.getPrincipals().iterator().next().getName() %>
ndc=<%= org.apache.log4j.NDC.get() %>
