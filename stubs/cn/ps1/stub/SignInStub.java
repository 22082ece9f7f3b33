package cn.ps1.stub;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * STAND-IN for the sign-in service, which is outside this code. It trusts the headers
 * X-User-Id and X-User-Comp of each call as the signed-in user and company, and hands them to
 * UtilsService.userSelf as the request attribute "user"; a call without them is refused (401).
 */
@Component
public class SignInStub extends OncePerRequestFilter {
    @Override
    protected void doFilterInternal(HttpServletRequest req, HttpServletResponse res, FilterChain chain)
            throws ServletException, IOException {
        String userId = req.getHeader("X-User-Id");
        String userComp = req.getHeader("X-User-Comp");
        if (userId == null || userId.isEmpty() || userComp == null || userComp.isEmpty()) {
            res.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            return;
        }
        Map<String, String> user = new HashMap<>();
        user.put("userId", userId);
        user.put("userComp", userComp);
        req.setAttribute("user", user);
        chain.doFilter(req, res);
    }
}
