<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>单点登录</title></head>
<body>
<%= request.getAttribute("error") %>
</body>
</html>
